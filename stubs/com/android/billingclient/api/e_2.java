// Stand-in for Play Billing's PendingPurchasesParams and its Builder.
package com.android.billingclient.api;

public final class e_2 {

    private e_2() { }

    // newBuilder
    public static Builder c() {
        return new Builder();
    }

    public static final class Builder {
        // enableOneTimeProducts
        public Builder b() {
            return this;
        }

        // build
        public e_2 a() {
            // Never fails, unlike Play's, which needs enableOneTimeProducts first.
            return new e_2();
        }
    }
}
