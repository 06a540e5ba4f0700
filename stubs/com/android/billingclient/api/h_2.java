// Stand-in for Play Billing's QueryProductDetailsResult.
package com.android.billingclient.api;

import java.util.List;

public final class h_2 {

    private final List<ProductDetails> products;

    h_2(List<ProductDetails> products) {
        this.products = products;
    }

    // getProductDetailsList
    public List<ProductDetails> a() {
        return products;
    }
}
