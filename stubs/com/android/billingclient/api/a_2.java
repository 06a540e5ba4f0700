// Stand-in for Play Billing's BillingClient. The Play store is not here: connecting succeeds,
// products come from a catalogue this stand-in holds (empty until a test or a run adds to it),
// purchases from the ones set here (none by default), and a purchase flow answers unpaid
// (1, user canceled) unless setFlowOutcome has set another outcome.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    public static final List<ProductDetails> catalogue = new ArrayList<>();
    public static final List<Purchase> purchases = new ArrayList<>();

    private static int flowResponse = 1;
    private static List<Purchase> flowPurchases = null;

    private final l0.g_2 purchasesListener;
    private boolean ready;

    private a_2(l0.g_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    // The response of the next purchase flows, and, with 0 (OK), the purchases they deliver.
    public static void setFlowOutcome(int responseCode, List<Purchase> delivered) {
        flowResponse = responseCode;
        flowPurchases = delivered;
    }

    // newBuilder
    public static Builder d(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private l0.g_2 listener;

        // setListener
        public Builder c(l0.g_2 listener) {
            this.listener = listener;
            return this;
        }

        // enablePendingPurchases
        public Builder b(e_2 params) {
            return this;
        }

        // build
        public a_2 a() {
            return new a_2(listener);
        }
    }

    // isReady
    public boolean b() {
        return ready;
    }

    // startConnection
    public void g(l0.d_2 listener) {
        ready = true;
        // Answers OK before returning; Play answers once its service binds.
        listener.a(new d_2(0));
    }

    // queryProductDetailsAsync
    public void e(g_2 params, l0.e_2 listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (g_2.b_2 query : params.products) {
            for (ProductDetails product : catalogue) {
                if (product.c().equals(query.productId) && product.type.equals(query.productType)) found.add(product);
            }
        }
        listener.a(new d_2(0), new h_2(found));
    }

    // queryPurchasesAsync: the purchases whose product the catalogue lists with the asked type.
    public void f(l0.h_2 params, l0.f_2 listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            for (ProductDetails product : catalogue) {
                if (purchase.c().contains(product.c()) && product.type.equals(params.productType)) {
                    found.add(purchase);
                    break;
                }
            }
        }
        listener.a(new d_2(0), found);
    }

    // launchBillingFlow
    public d_2 c(Activity activity, c_2 params) {
        // Purchases reach the listener before this returns; Play delivers them after the flow.
        if (flowResponse == 0) purchasesListener.a(new d_2(0), flowPurchases);
        return new d_2(flowResponse);
    }

    // acknowledgePurchase
    public void a(l0.a_2 params, l0.b_2 listener) {
        // OK always; the Purchase's acknowledged flag never changes.
        listener.a(new d_2(0));
    }
}
