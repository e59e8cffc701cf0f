// Stand-in for com.android.billingclient.api.Purchase (Play Billing Library, not served): one purchase of a product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String mProductId;
    private final String mProductType;
    private final String mPurchaseToken;
    private boolean mAcknowledged;

    Purchase(String productId, String productType, String purchaseToken) {
        mProductId = productId;
        mProductType = productType;
        mPurchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(mProductId);
    }

    String getProductType() {
        return mProductType;
    }

    public int getPurchaseState() {
        // Fixed here: every purchase reports PURCHASED, while the library also reports PENDING
        // ones awaiting payment.
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    void acknowledge() {
        mAcknowledged = true;
    }
}
