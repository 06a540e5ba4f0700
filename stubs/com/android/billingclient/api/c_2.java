// Stand-in for Play Billing's BillingFlowParams, its Builder and ProductDetailsParams. The
// stand-in store's purchase flow does not read them.
package com.android.billingclient.api;

import java.util.List;

public final class c_2 {

    private c_2() { }

    // newBuilder
    public static a_2 a() {
        return new a_2();
    }

    public static final class a_2 {
        // setProductDetailsParamsList
        public a_2 b(List<b_2> products) {
            // Ignores the list; Play's build fails without one.
            return this;
        }

        // build
        public c_2 a() {
            return new c_2();
        }
    }

    public static final class b_2 {
        private b_2() { }

        // newBuilder
        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            // setProductDetails
            public Builder c(ProductDetails product) {
                return this;
            }

            // setOfferToken
            public Builder b(String offerToken) {
                return this;
            }

            // build
            public b_2 a() {
                return new b_2();
            }
        }
    }
}
