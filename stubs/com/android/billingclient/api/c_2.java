// Stand-in for Play Billing's BillingFlowParams, its Builder and ProductDetailsParams.
package com.android.billingclient.api;

import java.util.List;

public final class c_2 {

    final List<b_2> products;

    private c_2(List<b_2> products) {
        this.products = products;
    }

    // newBuilder
    public static a_2 a() {
        return new a_2();
    }

    public static final class a_2 {
        private List<b_2> products;

        // setProductDetailsParamsList
        public a_2 b(List<b_2> products) {
            this.products = products;
            return this;
        }

        // build
        public c_2 a() {
            return new c_2(products);
        }
    }

    public static final class b_2 {
        final ProductDetails product;
        final String offerToken;

        private b_2(ProductDetails product, String offerToken) {
            this.product = product;
            this.offerToken = offerToken;
        }

        // newBuilder
        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails product;
            private String offerToken;

            // setProductDetails
            public Builder c(ProductDetails product) {
                this.product = product;
                return this;
            }

            // setOfferToken
            public Builder b(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            // build
            public b_2 a() {
                return new b_2(product, offerToken);
            }
        }
    }
}
