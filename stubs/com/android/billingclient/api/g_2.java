// Stand-in for Play Billing's QueryProductDetailsParams, its Builder and Product.
package com.android.billingclient.api;

import java.util.List;

public final class g_2 {

    final List<b_2> products;

    private g_2(List<b_2> products) {
        this.products = products;
    }

    // newBuilder
    public static a_2 a() {
        return new a_2();
    }

    public static final class a_2 {
        private List<b_2> products;

        // setProductList
        public a_2 b(List<b_2> products) {
            this.products = products;
            return this;
        }

        // build
        public g_2 a() {
            // There is no check here, while the library's build throws IllegalArgumentException
            // when no product list was set.
            return new g_2(products);
        }
    }

    public static final class b_2 {
        final String productId;
        final String productType;

        private b_2(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        // newBuilder
        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private String productId;
            private String productType;

            // setProductId
            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            // setProductType
            public Builder c(String productType) {
                this.productType = productType;
                return this;
            }

            // build
            public b_2 a() {
                // There is no check here, while the library throws IllegalArgumentException when
                // the id or the type is missing.
                return new b_2(productId, productType);
            }
        }
    }
}
