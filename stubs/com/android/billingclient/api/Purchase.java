// Stand-in for Play Billing's Purchase.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    private final String orderId;
    private final String purchaseToken;
    private final List<String> products;
    private final int state;
    private final boolean acknowledged;

    /**
     * Built from fields, where the library builds a Purchase from the store's JSON and signature.
     */
    public Purchase(String orderId, String purchaseToken, List<String> products, int state, boolean acknowledged) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.products = products;
        this.state = state;
        this.acknowledged = acknowledged;
    }

    // getOrderId
    public String a() {
        return orderId;
    }

    // getProducts
    public List<String> c() {
        return products;
    }

    // getPurchaseState: 1 = purchased
    public int d() {
        return state;
    }

    // getPurchaseToken
    public String e() {
        return purchaseToken;
    }

    // isAcknowledged
    public boolean g() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase{" + orderId + ", " + products + "}";
    }
}
