// Stand-in for com.android.billingclient.api.ProductDetails (Play Billing Library, not served): a product as the store lists it.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {

    private final String mProductId;
    private final String mTitle;
    private final String mDescription;
    private final List<SubscriptionOfferDetails> mSubscriptionOfferDetails;

    ProductDetails(String productId, String title, String description,
            List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        mProductId = productId;
        mTitle = title;
        mDescription = description;
        mSubscriptionOfferDetails = subscriptionOfferDetails;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /** Null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {

        private final String mOfferToken;
        private final PricingPhases mPricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            mOfferToken = offerToken;
            mPricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    public static final class PricingPhases {

        private final List<PricingPhase> mPricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            mPricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    public static final class PricingPhase {

        private final String mFormattedPrice;
        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;
        private final String mProductId;

        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode, String productId) {
            mFormattedPrice = formattedPrice;
            mPriceAmountMicros = priceAmountMicros;
            mPriceCurrencyCode = priceCurrencyCode;
            mProductId = productId;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }

        /** ISO 8601, for example P1M. */
        public String getBillingPeriod() {
            // Derived here from the product id through BillingClient.billingPeriod, not read from
            // the store's listing of the offer as in the Play Billing Library.
            return BillingClient.billingPeriod(mProductId);
        }
    }
}
