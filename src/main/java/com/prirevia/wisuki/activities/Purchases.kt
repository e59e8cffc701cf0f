/*
 * Shows the Pro upgrade screen as a RecyclerView: a header, a loading placeholder and five benefit
 * rows are set up first, and products fetched from PurchaseHelper in a lifecycle coroutine then
 * replace the placeholder. Product rows go right after the header, popular ones first, followed by
 * a purchase-history row. Clicking a product starts the purchase flow for its sku, the history row
 * opens PurchaseHistory, and a new Pro subscription reported by PurchaseHelper closes the screen.
 */
package com.prirevia.wisuki.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prirevia.wisuki.R
import com.prirevia.wisuki.adapter.ProProductsAdapter
import com.prirevia.wisuki.adapter_items.AdapterItem
import com.prirevia.wisuki.adapter_items.ProBenefitItem
import com.prirevia.wisuki.adapter_items.ProHeaderItem
import com.prirevia.wisuki.adapter_items.ProProductItem
import com.prirevia.wisuki.adapter_items.ProProgressItem
import com.prirevia.wisuki.adapter_items.ProPurchaseHistoryItem
import com.prirevia.wisuki.adapter_items.UpgradeToProItem
import com.prirevia.wisuki.services.PurchaseHelper

import kotlinx.coroutines.launch

class Purchases : AppCompatActivity() {

    /**
     * Kept as a field so updateRecyclerView can remove this exact instance once products arrive.
     */
    private val proProgressItem = ProProgressItem()

    /**
     * Built on first use in prepareAdapter; the list order fixes the layout, with the progress
     * item at index 1 where products are later inserted.
     */
    private val productsAdapter: ProProductsAdapter by lazy {
        ProProductsAdapter(
            mutableListOf(
                ProHeaderItem(),
                proProgressItem,
                ProBenefitItem(
                    R.drawable.forecast_pro_restriction,
                    R.string.WKIAP_Benefits_Forecast_Title,
                    R.string.WKIAP_Benefits_Forecast_Subtitle
                ),
                ProBenefitItem(
                    R.drawable.forecast_graph_pro_restriction,
                    R.string.WKIAP_Benefits_Graph_Title,
                    R.string.WKIAP_Benefits_Graph_Subtitle
                ),
                ProBenefitItem(
                    R.drawable.radar_pro_restriction,
                    R.string.WKIAP_Benefits_Radar_Title,
                    R.string.WKIAP_Benefits_Radar_Subtitle
                ),
                ProBenefitItem(
                    R.drawable.tidegraph_pro_restriction,
                    R.string.WKIAP_Benefits_Tide_Title,
                    R.string.WKIAP_Benefits_Tide_Subtitle
                ),
                ProBenefitItem(
                    R.drawable.remove_ads,
                    R.string.WKIAP_Benefits_Ads_Title,
                    R.string.WKIAP_Benefits_Ads_Subtitle
                )
            )
        )
    }

    /**
     * Lazy so findViewById runs only after setContentView in onCreate.
     */
    private val productList: RecyclerView by lazy { findViewById(R.id.products) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchases)

        prepareAdapter()

        setWindowInsets()

        // The fetch suspends without blocking the UI and is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch {
            updateRecyclerView(products = PurchaseHelper.getProducts())
        }

        // Both callback arguments are ignored, so any new subscription ends the screen.
        PurchaseHelper.addOnNewProSubscriptionListener { _, _ ->
            finish()
        }
    }

    private fun setWindowInsets() {
        // Pads the root by the system bar insets and consumes them, so child views receive no
        // further insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.purchases_top_level)) { v: View, insets: WindowInsetsCompat ->
            val barsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(barsInsets.left, barsInsets.top, barsInsets.right, barsInsets.bottom)
            WindowInsetsCompat.CONSUMED
        }

        val statusBarColor = getColor(R.color.accent_color)
        window.statusBarColor = statusBarColor
        // A light bar colour (luminance 0.5 or more) gets dark status icons, and a darker one gets
        // light icons.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = Color.luminance(statusBarColor) >= .5
    }

    private fun updateRecyclerView(products: List<UpgradeToProItem>) {
        val prepareProducts = prepareProducts(products)
        // The placeholder is removed before inserting, so index 1 is directly after the header:
        // products start at 1, and the benefit rows follow the history row.
        productsAdapter.removeItem(proProgressItem)
        productsAdapter.addItems(prepareProducts, 1)
    }

    private fun prepareProducts(products: List<UpgradeToProItem>): List<AdapterItem<*>> {
        val purchaseItems = mutableListOf<AdapterItem<*>>()

        val proProductItems = products.map { item -> ProProductItem(item) }
        // Each popular item is inserted at index 0, so popular items end up reversed ahead of the
        // rest: [A, P1, B, P2] becomes [P2, P1, A, B].
        proProductItems.forEach { item -> if (item.popular) purchaseItems.add(0, item) else purchaseItems.add(item) }
        purchaseItems.add(ProPurchaseHistoryItem())

        return purchaseItems
    }

    private fun prepareAdapter() {
        productsAdapter.setItemListeners(object : ProProductsAdapter.ItemsListeners {
            override fun onProItemClicked(proProductItem: UpgradeToProItem, position: Int) {
                PurchaseHelper.launchPurchaseFlow(this@Purchases, proProductItem.sku)
            }

            override fun onPurchaseHistoryClicked() {
                startActivity(Intent(this@Purchases, PurchaseHistory::class.java))
            }
        })
        productList.layoutManager = LinearLayoutManager(this)
        productList.adapter = productsAdapter
    }
}
