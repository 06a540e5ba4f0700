// Stand-in for Play Billing's BillingResult.
package com.android.billingclient.api;

public final class d_2 {

    private final int responseCode;

    public d_2(int responseCode) {
        this.responseCode = responseCode;
    }

    // getResponseCode
    public int c() {
        return responseCode;
    }
}
