// Stand-in for com.android.billingclient.api.QueryProductDetailsResult (Play Billing Library, not served): the products found and those the store does not list.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {

    private final List<ProductDetails> mProductDetailsList;
    private final List<QueryProductDetailsParams.Product> mUnfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList,
            List<QueryProductDetailsParams.Product> unfetchedProductList) {
        mProductDetailsList = productDetailsList;
        mUnfetchedProductList = unfetchedProductList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return mProductDetailsList;
    }

    public List<QueryProductDetailsParams.Product> getUnfetchedProductList() {
        return mUnfetchedProductList;
    }
}
