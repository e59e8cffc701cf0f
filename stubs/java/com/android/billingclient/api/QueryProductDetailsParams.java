// Stand-in for com.android.billingclient.api.QueryProductDetailsParams (Play Billing Library, not served).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {

    final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private List<Product> mProductList = new ArrayList<>();

        public Builder setProductList(List<Product> productList) {
            mProductList = new ArrayList<>(productList);
            return this;
        }

        /**
         * Accepts an empty list here; the library's builder throws IllegalArgumentException for
         * it.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(mProductList);
        }
    }

    public static final class Product {

        final String productId;
        final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {

            private String mProductId;
            private String mProductType;

            public Builder setProductId(String productId) {
                mProductId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                mProductType = productType;
                return this;
            }

            /**
             * Accepts a missing id or type here, where the library throws
             * IllegalArgumentException.
             */
            public Product build() {
                return new Product(mProductId, mProductType);
            }
        }
    }
}
