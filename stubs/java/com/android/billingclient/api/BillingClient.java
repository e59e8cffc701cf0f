// Stand-in for com.android.billingclient.api.BillingClient (Play Billing Library, not served): a
// plain stand-in of the store that answers unpaid. It connects at once, lists every product asked
// for (free of charge: nothing can be paid here), has no purchases, and a purchase flow ends
// without one (USER_CANCELED). Only setTestPurchases, which test code alone calls, makes products
// owned. Listeners are called on the main looper, as the real library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Owned products by id, with the billing period of each; empty unless a test sets them. */
    private static Map<String, String> sPaidPeriods = Collections.emptyMap();
    private static final Map<String, Purchase> sPurchases = new LinkedHashMap<>();

    /**
     * Test hook: from now on the store owns these products (product id to ISO 8601 billing
     * period, e.g. "P1M"), reports them as purchases and completes their purchase flow. An empty
     * map makes it unpaid again.
     */
    public static synchronized void setTestPurchases(Map<String, String> billingPeriodByProductId) {
        sPaidPeriods = new LinkedHashMap<>(billingPeriodByProductId);
        sPurchases.clear();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mConnected;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mConnected = true;
        mHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result = result(mConnected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        final List<ProductDetails> details = new ArrayList<>();
        if (mConnected) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                details.add(details(product));
            }
        }
        mHandler.post(() -> listener.onProductDetailsResponse(result,
                new QueryProductDetailsResult(details, new ArrayList<>())));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result = result(mConnected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        final List<Purchase> purchases = new ArrayList<>();
        if (mConnected) {
            synchronized (BillingClient.class) {
                for (String productId : sPaidPeriods.keySet()) {
                    Purchase purchase = purchase(productId);
                    if (purchase.getProductType().equals(params.productType)) {
                        purchases.add(purchase);
                    }
                }
            }
        }
        mHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : sPurchases.values()) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledge();
                    code = BillingResponseCode.OK;
                }
            }
        }
        final BillingResult result = result(code);
        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mConnected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final List<Purchase> bought;
        synchronized (BillingClient.class) {
            bought = sPaidPeriods.containsKey(productId) ? Collections.singletonList(purchase(productId)) : null;
        }
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onPurchasesUpdated(result(bought != null ? BillingResponseCode.OK
                        : BillingResponseCode.USER_CANCELED), bought);
            }
        });
        return result(BillingResponseCode.OK);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Billing response " + code);
    }

    /** The store's listing of a product: its id as title, a price of zero in the local currency. */
    private static ProductDetails details(QueryProductDetailsParams.Product product) {
        if (!ProductType.SUBS.equals(product.productType)) {
            return new ProductDetails(product.productId, product.productId, "", null);
        }
        Currency currency;
        try {
            currency = Currency.getInstance(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            currency = Currency.getInstance("XXX");
        }
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(format.format(0), 0,
                currency.getCurrencyCode(), product.productId);
        return new ProductDetails(product.productId, product.productId, "", Collections.singletonList(
                new ProductDetails.SubscriptionOfferDetails(product.productId + ":offer",
                        new ProductDetails.PricingPhases(Collections.singletonList(phase)))));
    }

    /** The billing period the store holds for the product now (a test may set it after the listing). */
    static synchronized String billingPeriod(String productId) {
        return sPaidPeriods.get(productId);
    }

    private static Purchase purchase(String productId) {
        Purchase purchase = sPurchases.get(productId);
        if (purchase == null) {
            purchase = new Purchase(productId, ProductType.SUBS, UUID.randomUUID().toString());
            sPurchases.put(productId, purchase);
        }
        return purchase;
    }
}
