/*
 * Builds a display item for a Pro upgrade offer from Play Billing product details, taking the
 * price, amount and currency from the first pricing phase of the first subscription offer. If
 * there is no such phase, it falls back to empty strings and zero.
 */
package com.prirevia.wisuki.adapter_items

import com.android.billingclient.api.ProductDetails

data class UpgradeToProItem(
    val title: String,
    val subtitle: String,
    val price: String,
    val sku: String,
    val amountMicros: Long,
    val currencyCode: String,
    val period: Int

) {
    constructor(product: ProductDetails, period: Int) : this(
        title = product.title,
        subtitle = product.description,
        price = product.getPricing()?.formattedPrice ?: "",
        sku = product.productId,
        amountMicros = product.getPricing()?.priceAmountMicros ?: 0,
        currencyCode = product.getPricing()?.priceCurrencyCode ?: "",
        period
    )

    private companion object {
        // First pricing phase of the first subscription offer, if any
        fun ProductDetails.getPricing(): ProductDetails.PricingPhase? {
           return this.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
        }
    }

    fun getAmount():Double{
        // Micros are millionths of the currency unit, so 4990000 micros gives 4.99.
        return amountMicros.toDouble() / 1_000_000
    }
}
