/*
 * Keeps one process-wide Play Billing client that loads two subscription products, restores owned
 * subscriptions and grants PRO status in Session. checkSubscriptions creates the client on its
 * first call, then on the main dispatcher and under a mutex connects, fills productDetailsMap if
 * it is empty, and queries owned subscriptions. Purchases from that query and from
 * onPurchasesUpdated both go to handlePurchases, which acknowledges them if needed and hands them
 * to grantProAccess, which updates Session and notifies registered listeners. Callback-based
 * billing calls are wrapped as suspend functions. launchPurchaseFlow and getProducts depend on
 * productDetailsMap having been filled by an earlier checkSubscriptions.
 */
package com.prirevia.wisuki.services

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.prirevia.wisuki.adapter_items.UpgradeToProItem
import com.prirevia.wisuki.helpers.Session
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Period
import timber.log.Timber

/**
 * The scope's context is only Dispatchers.Main with no Job, so each launch is a standalone
 * coroutine and cancelling one does not cancel the others.
 */
object PurchaseHelper : PurchasesUpdatedListener, CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main
    /**
     * Holds only the most recent checkSubscriptions coroutine; getProducts joins it and onPause
     * cancels it.
     */
    private var job: Job? = null

    private lateinit var billingClient: BillingClient
    /**
     * Toasts and grantProAccess read the context through get(), so they can find it null once the
     * context has been collected.
     */
    private lateinit var contextRef: WeakReference<Context>

    /**
     * Keyed by productId. It stays empty after a failed fetch, so the next checkSubscriptions call
     * tries again.
     */
    private var productDetailsMap: Map<String, ProductDetails> = mapOf()
    /**
     * Serializes overlapping connect, fetch and query sequences when checkSubscriptions is called
     * again before the previous call has finished.
     */
    private val mutex = Mutex()
    /**
     * The billing client is built only on the first call, but every call replaces contextRef and
     * job. A second call therefore makes the earlier coroutine unreachable for getProducts and
     * onPause.
     */
    @JvmStatic
    fun checkSubscriptions(context: Context) {
        contextRef = WeakReference(context.applicationContext)
        if (!::billingClient.isInitialized) {
            billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build()
                )
                .build()
        }
        job = launch {
            mutex.withLock {
                // Suspends until setup finishes. A null result means the service disconnected
                // before setup completed.
                val result = billingClient.startConnection()

                if (result?.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Product details are fetched at most once per process unless an earlier fetch
                    // returned an empty map.
                    if (productDetailsMap.isEmpty()) {
                        productDetailsMap = getProductDetails()
                    }
                    queryPurchases()
                } else {
                    if (result != null) {
                        Timber.e("Billing setup failed: ${result.debugMessage}")
                    } else {
                        // This toast uses the caller's context directly rather than contextRef.
                        Toast.makeText(context, "Error connecting with the Google Play Store", Toast.LENGTH_LONG).show()
                    }
                }

            }
        }
    }

    /**
     * Listeners are only added, never removed. They run only when grantProAccess turns a non-PRO
     * user into PRO.
     */
    private val onNewSubscriptionListeners = mutableListOf<( (UpgradeToProItem, DateTime?) -> Unit )>()
    @JvmStatic
    fun addOnNewProSubscriptionListener(onNewProSubscriptionListener: (UpgradeToProItem, DateTime?) -> Unit) {
        onNewSubscriptionListeners.add(onNewProSubscriptionListener)
    }

    /**
     * The isActive checks make sure the continuation resumes only once, whichever callback arrives
     * first.
     */
    private suspend fun BillingClient.startConnection(): BillingResult? {
        return suspendCancellableCoroutine { continuation ->
            startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (continuation.isActive) {
                        continuation.resume(billingResult)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // A disconnect after setup already finished must not resume again
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }

            })
        }
    }

    /**
     * Requests the monthly and yearly subscription ids. Any non-OK response returns an empty map,
     * which leaves productDetailsMap empty.
     */
    private suspend fun getProductDetails(): Map<String, ProductDetails> {
        val productIdList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.wisuki.wisuki_pro_one_month")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),

            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.wisuki.wisuki_pro_one_year")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        )
        val queryProductDetails = QueryProductDetailsParams.newBuilder()
            .setProductList(productIdList)
            .build()

        val (billingResult, queryProductDetailsResult) = billingClient.getProductDetails(queryProductDetails)
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return mapOf()
        }

        if (queryProductDetailsResult.unfetchedProductList.isNotEmpty()) {
            Timber.w("Received unfeched products: ${queryProductDetailsResult.unfetchedProductList}")
        }

        // If the list somehow held two entries with the same productId, associateBy would keep the
        // last one.
        return queryProductDetailsResult.productDetailsList.associateBy { it.productId }
    }

    /**
     * Resumes with the raw pair. The caller checks the response code before using the details.
     */
    private suspend fun BillingClient.getProductDetails(
        queryProductDetails: QueryProductDetailsParams
    ): Pair<BillingResult, QueryProductDetailsResult> {
        return suspendCancellableCoroutine { continuation ->
            queryProductDetailsAsync(queryProductDetails, object : ProductDetailsResponseListener {
                override fun onProductDetailsResponse(billingResult: BillingResult, queryProductDetailsResult: QueryProductDetailsResult) {
                    continuation.resume(Pair(billingResult, queryProductDetailsResult))
                }
            })
        }
    }

    private suspend fun queryPurchases() {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        val (billingResult, purchases) = billingClient.queryPurchases(queryPurchasesParams)

        // On failure only a toast is shown and no purchase is processed, so existing subscriptions
        // are not restored in this run.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(contextRef.get(), "Problem fetching purchases, try again later", Toast.LENGTH_LONG).show()
            return
        }

        handlePurchases(purchases)
    }

    private suspend fun BillingClient.queryPurchases(
        queryPurchasesParams: QueryPurchasesParams
    ): Pair<BillingResult, List<Purchase>> {
        return suspendCancellableCoroutine { continuation ->
            queryPurchasesAsync(queryPurchasesParams, object : PurchasesResponseListener {
                override fun onQueryPurchasesResponse(billingResult: BillingResult, purchasesList: MutableList<Purchase>) {
                    continuation.resume(Pair(billingResult, purchasesList))
                }

            })
        }
    }

    /**
     * Runs for results of launchBillingFlow. An OK code with a null list matches neither of the
     * first two branches and shows the generic error toast. Successful purchases are handled in a
     * new coroutine outside the mutex.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            launch {
                handlePurchases(purchases)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(contextRef.get(), "Purchase canceled", Toast.LENGTH_LONG).show()
        } else {
            // Handle any other error code
            Toast.makeText(contextRef.get(), "Error processing request, try again later.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only PURCHASED entries are handled, so pending purchases are skipped. An unacknowledged
     * purchase grants access only after acknowledgement returns OK. If acknowledgement fails, the
     * purchase stays unacknowledged and is retried on the next queryPurchases.
     */
    private suspend fun handlePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    val result = billingClient.acknowledgePurchase(acknowledgePurchaseParams)

                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        grantProAccess(purchase)
                    }
                } else {
                    grantProAccess(purchase)
                }
            }
        }
    }

    private suspend fun BillingClient.acknowledgePurchase(acknowledgePurchaseParams: AcknowledgePurchaseParams): BillingResult {
        return suspendCancellableCoroutine { continuation ->
            acknowledgePurchase(acknowledgePurchaseParams, object : AcknowledgePurchaseResponseListener {
                override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                    continuation.resume(billingResult)
                }
            })
        }
    }

    /**
     * Derives the item's length in days from the ISO 8601 billing period of the first phase of the
     * first offer, counted from now. For example, "P1M" on 10 March gives 10 April, so days is 31.
     */
    private suspend fun grantProAccess(purchase: Purchase) {
        val context = contextRef.get() ?: return
        // Only the first product id of the purchase is looked up. If it is missing from
        // productDetailsMap, for example because the fetch failed, nothing is granted and no
        // listener runs.
        val productDetails = productDetailsMap.get(purchase.products.first()) ?: return
        val productDetail = productDetails.subscriptionOfferDetails?.first() ?: return
        val pricingPhases = productDetail.pricingPhases ?: return
        val pricingPhaseList = pricingPhases.pricingPhaseList ?: return
        val pricingPhase = pricingPhaseList.first() ?: return
        val billingPeriod = pricingPhase.billingPeriod
        val durationDays = Period.parse(billingPeriod)

        val now = DateTime()
        val durationTo = now.plus(durationDays)
        val days = Days.daysBetween(now, durationTo).days

        val item = UpgradeToProItem(productDetails, days)

        // A user who is already PRO is left unchanged and the listeners are not called.
        val mSession = Session.getInstance(context)
        if (mSession.isPro) {
            // Client is already PRO
            return
        }
        mSession.makeUserProWithSubscription(item)
        // Listeners run 500 ms after the session update and receive the expiration date read back
        // from Session.
        delay(500)
        onNewSubscriptionListeners.forEach { it.invoke(item, getCurrentExpirationDate(mSession)) }
    }

    /**
     * A stored expiration date in year 1970 is reported as null, while any other date is returned
     * as is.
     */
    private fun getCurrentExpirationDate(mSession: Session): DateTime? {
        return mSession.proExpirationDate.takeIf { it.year != 1970 }
    }

    /**
     * Does nothing when productId is not in productDetailsMap, for example before
     * checkSubscriptions has loaded it. Uses the first offer's token, or an empty string when
     * subscriptionOfferDetails is null.
     */
    @JvmStatic
    fun launchPurchaseFlow(activity: Activity, productId: String) {
        val productDetail = productDetailsMap[productId] ?: return
        val offerToken = productDetail.subscriptionOfferDetails?.map { it.offerToken }?.first() ?: ""

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetail)
                .setOfferToken(offerToken)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // The outcome does not come back here; it arrives through onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * When the map is empty, this waits for the latest checkSubscriptions coroutine. If there is
     * no job or it was cancelled, the result is an empty list.
     */
    @JvmStatic
    suspend fun getProducts(): List<UpgradeToProItem> {
        if (productDetailsMap.isEmpty()) {
            job?.join()
        }

        return productDetailsMap.values.map {
            // Days here are fixed per id, 30 or 365, with 0 for any other id. In contrast,
            // grantProAccess computes days from the billing period.
            val days = when (it.productId) {
                "com.wisuki.wisuki_pro_one_month" -> 30
                "com.wisuki.wisuki_pro_one_year" -> 365
                else -> 0
            }
            UpgradeToProItem(it, days)
        }
    }

    /**
     * Cancelling releases the mutex held by withLock and cancels any billing call awaiting its
     * callback. Coroutines started by onPurchasesUpdated are not affected.
     */
    @JvmStatic
    fun onPause() {
        job?.cancel()
    }
}
