/*
 * Drives the billing client for MainActivity by loading product details, launching purchase flows
 * and turning purchase results into activity callbacks. Work that needs a connection goes through
 * runWhenConnected, which runs it at once when billingClient.b() is true and otherwise parks it in
 * pendingSetupTasks and calls billingClient.g with billingListener, whose code-0 callback drains
 * the queue. Product details from the one-time and subscription queries accumulate in
 * productDetails under lock, and the activity is told to reload once both queries have answered
 * with code 0. The instance passes itself to the builder's c() call, and its a(d_2, List) receives
 * purchase updates.
 */
package com.sydelio.weatherroute;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.g_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import l0.b_2;

class IapHelper implements l0.g_2 {

    /**
     * loadAvailableProducts queries every id here twice, once as "inapp" and once as "subs".
     */
    static final List<String> ALL_PRODUCT_IDS = Collections.unmodifiableList(Arrays.asList(
        "com.sydelio.weatherroute.removeads",
        "com.sydelio.weatherroute.subscription",
        "io.weatherroute.hw.subscription.annual"));

    /**
     * purchaseProduct takes the subscription branch, using the first entry of offers, only for ids
     * in this list; any other id goes through the one-time branch.
     */
    static final List<String> SUBSCRIPTION_IDS = Collections.unmodifiableList(Arrays.asList(
        "com.sydelio.weatherroute.subscription",
        "io.weatherroute.hw.subscription.annual"));

    private final MainActivity activity;
    /**
     * Guards productDetails and pendingSetupTasks, which both billing callbacks and callers touch.
     */
    private final Object lock = new Object();
    private final l0.d_2 billingListener;
    private final a_2 billingClient;
    /**
     * Appended to on each successful non-empty response and never cleared in this class.
     */
    private final List productDetails = new ArrayList();
    private final List pendingSetupTasks = new ArrayList<Runnable>();
    private final List queuedTasks = new ArrayList<Runnable>();
    /**
     * Each flag is set when its query answers with code 0 and is never reset; both must be true
     * before the activity reloads.
     */
    private boolean oneTimeLoaded = false;
    private boolean subscriptionsLoaded = false;

    IapHelper(MainActivity main) {
        Log.d("IAPHelper", "IAP - constructor");
        activity = main;
        billingListener = createBillingStateListener();
        billingClient = a_2.d(main)
            .c(this)
            .b(com.android.billingclient.api.e_2.c().b().a())
            .a();
    }

    /**
     * Runs after each successful query, so whichever response arrives second triggers
     * reloadIapProducts; if a query fails, its flag stays false and no reload happens.
     */
    private void notifyIfLoaded() {
        if (oneTimeLoaded && subscriptionsLoaded) {
            activity.reloadIapProducts();
        }
    }

    /**
     * Details are added only for code 0 with a non-empty list. Other codes, and any exception, are
     * logged and swallowed here; the caller reads the code again from billingResult.
     */
    private void handleProductDetails(d_2 billingResult, List productDetails) {
        try {
            int c = billingResult.c();
            Log.d("IAPHelper", "IAP - onProductDetailsResponse() with " + c);
            if (c == 0) {
                if (productDetails != null && productDetails.size() > 0) {
                    Log.d("IAPHelper", "IAP - productDetailsList is non-empty");
                    synchronized (lock) {
                        this.productDetails.addAll(productDetails);
                    }
                    for (ProductDetails product : (List<ProductDetails>) productDetails) {
                        Log.d(
                            "IAPHelper",
                            "Product detail found: " + product.toString());
                    }
                } else {
                    Log.d("IAPHelper", "IAP - productDetailsList is empty");
                }
            } else {
                Log.d("IAPHelper", "IAP - Bad response code " + c);
            }
        } catch (Exception err) {
            Log.e("IAPHelper", "onProductDetailsResponse() error: " + err.toString(), err);
        }
    }

    private l0.d_2 createBillingStateListener() {
        // billingClient.g receives this listener. Its a() handles the setup result, and b() is
        // called on disconnect, as the existing comments state.
        return new l0.d_2() {

            // Called once the billing library is ready for use.
            @Override
            public void a(d_2 billingResult) {
                try {
                    int c = billingResult.c();
                    Log.d("IAPHelper", "IAP - onBillingSetupFinished() with " + c);
                    // With a non-zero code the queued tasks stay in pendingSetupTasks and run
                    // after a later setup that returns code 0.
                    if (c == 0) {
                        Log.d("IAPHelper", "IAP - Billing setup finished OK - ready=" + billingClient.b());
                        List tasks;
                        // The queue is copied and cleared under the lock, then run outside it, so
                        // no task runs while lock is held. A task that queues more work during the
                        // run adds it to the emptied list, and it waits for the next setup instead
                        // of being cleared.
                        synchronized (lock) {
                            tasks = new ArrayList();
                            tasks.addAll(pendingSetupTasks);
                            pendingSetupTasks.clear();
                        }
                        for (Runnable task : (List<Runnable>) tasks) {
                            task.run();
                        }
                    }
                } catch (Exception err) {
                    Log.e("IAPHelper", "IAP - onBillingSetupFinished() error: " + err.toString(), err);
                }
            }

            // Called when the billing library is disconnected from Google Play.
            @Override
            public void b() {
                // A disconnect is only logged; the next runWhenConnected call calls
                // billingClient.g again if billingClient.b() is false by then.
                Log.d("IAPHelper", "IAP - Billing service disconnected");
            }
        };
    }

    /**
     * Each query gets its own handler so its response sets its own loaded flag.
     */
    private l0.e_2 oneTimeProductsListener() {
        IapHelper self = this;
        return (d, b) -> self.onOneTimeProductsResponse(d, b);
    }

    private l0.e_2 subscriptionProductsListener() {
        IapHelper self = this;
        return (d, b) -> self.onSubscriptionProductsResponse(d, b);
    }

    /**
     * Every call made while billingClient.b() is false queues its task and calls billingClient.g
     * again. All tasks queued by then run together on the first setup that returns code 0.
     */
    private void runWhenConnected(Runnable task) {
        Log.d("IAPHelper", "IAP - Checking connection");
        if (!billingClient.b()) {
            Log.d("IAPHelper", "IAP - Starting connection");
            synchronized (lock) {
                pendingSetupTasks.add(task);
            }
            billingClient.g(billingListener);
        } else {
            task.run();
        }
    }

    /**
     * The activity hears of the success before acknowledgement, and also for purchases already
     * acknowledged; purchases in any state other than 1 are only logged.
     */
    private void handlePurchase(Purchase purchase) {
        // 1 = purchased
        if (purchase.d() == 1) {
            Log.d("IAPHelper", "IAP - Purchase succeeded for: " + purchase.toString());

            activity.onPurchaseSuccess(purchase);

            if (purchase.g()) {
                // Purchase has already been acknowledged, do nothing
                return;
            }

            // Acknowledge the purchase if it hasn't already been acknowledged.
            l0.a_2 acknowledgePurchaseParams = l0.a_2.b()
                .b(purchase.e())
                .a();
            billingClient.a(
                acknowledgePurchaseParams,
                new b_2() {
                    // Logs the acknowledgement whatever code billingResult carries.
                    @Override
                    public void a(d_2 billingResult) {
                        try {
                            Log.d("IAPHelper", "IAP - Purchase acknowledged for: " + purchase.toString());
                        } catch (Exception err) {
                            Log.e("IAPHelper", "IAP - onAcknowledgePurchaseResponse() error: " + err.toString(), err);
                        }
                    }
                });
        } else {
            Log.d("IAPHelper", "IAP - Purchase not purchased: " + purchase.d());
        }
    }

    /**
     * The loaded flag follows billingResult.c() alone, so a code-0 response with an empty product
     * list still counts as loaded.
     */
    private void onOneTimeProductsResponse(
            d_2 billingResult,
            com.android.billingclient.api.h_2 productDetailsResult) {
        handleProductDetails(billingResult, productDetailsResult.a());
        if (billingResult.c() == 0) {
            oneTimeLoaded = true;
            notifyIfLoaded();
            Log.d("IAPHelper", "IAP - One-time products loaded");
        } else {
            Log.w("IAPHelper", "IAP - One-time products failed to load");
        }
    }

    private void onSubscriptionProductsResponse(
            d_2 billingResult,
            com.android.billingclient.api.h_2 productDetailsResult) {
        handleProductDetails(billingResult, productDetailsResult.a());
        if (billingResult.c() == 0) {
            subscriptionsLoaded = true;
            notifyIfLoaded();
            Log.d("IAPHelper", "IAP - Subscription products loaded");
        } else {
            Log.w("IAPHelper", "IAP - Subscription products failed to load");
        }
    }

    /**
     * Builds one query entry for id with product type "inapp"; subsQuery below is the same with
     * "subs".
     */
    private static g_2.b_2 inAppQuery(String id) {
        return g_2.b_2.a()
            .b(id)
            .c("inapp")
            .a();
    }

    private static g_2.b_2 subsQuery(String id) {
        return g_2.b_2.a()
            .b(id)
            .c("subs")
            .a();
    }

    private void loadAvailableProducts() {
        Log.d("IAPHelper", "IAP - Loading available products");
        try {
            g_2.a_2 paramsBuilder = g_2.a();
            List productList = ALL_PRODUCT_IDS.stream().map(s -> inAppQuery(s)).collect(Collectors.toList());

            paramsBuilder.b(productList);
            // The two queries are sent back to back without waiting for either response;
            // notifyIfLoaded does not depend on which one answers first.
            billingClient.e(paramsBuilder.a(), oneTimeProductsListener());

            productList = ALL_PRODUCT_IDS.stream().map(s -> subsQuery(s)).collect(Collectors.toList());

            paramsBuilder.b(productList);
            billingClient.e(paramsBuilder.a(), subscriptionProductsListener());
        } catch (Exception err) {
            Log.e("IAPHelper", "IAP - loadAvailableProducts() error: " + err.toString(), err);
        }
    }

    // called by Google Play when purchases happen
    @Override
    public void a(d_2 billingResult, List purchases) {
        try {
            int c = billingResult.c();

            // 1 = user canceled
            if (c == 1) {
                Log.d("IAPHelper", "IAP - Purchase cancelled");
                return;
            }

            if (purchases == null) {
                Log.e("IAPHelper", "IAP - No purchases returned");
                // 0 = OK, 7 = item already owned
                if (c == 0 || c == 7) {
                    // Owned purchases reach the activity inside getExistingPurchases' own
                    // callbacks; the list it returns is a new empty one.
                    for (Purchase p : (List<Purchase>) getExistingPurchases()) {
                        handlePurchase(p);
                    }
                } else {
                    activity.onPurchaseFailure(c);
                }
                return;
            }

            if (c == 0 || c == 7) {
                Log.d("IAPHelper", "IAP - Got acceptable response: " + c);
                for (Purchase purchase : (List<Purchase>) purchases) {
                    handlePurchase(purchase);
                }
            } else {
                Log.e("IAPHelper", "IAP - Purchase error returned: " + c);
                activity.onPurchaseFailure(c);
            }
        } catch (Exception err) {
            Log.e("IAPHelper", "IAP - onPurchasesUpdated() error: " + err.toString(), err);
        }
    }

    /**
     * Returns the shared list itself, not a copy, so responses that arrive later appear in it.
     */
    List getAvailableProducts() {
        synchronized (lock) {
            Log.d("IAPHelper", "IAP - Getting available products (count=" + productDetails.size() + ")");
            return productDetails;
        }
    }

    /**
     * Sends one "subs" query and one "inapp" query, and each callback reports purchases in state 1
     * through activity.onPurchaseSuccess without checking billingResult. Unlike handlePurchase,
     * these callbacks do not acknowledge anything. The return value is always a new empty list.
     */
    List getExistingPurchases() {
        try {
            Log.i("IAPHelper", "IAP - Getting existing purchases");
            billingClient.f(
                l0.h_2.a().b("subs").a(),
                new l0.f_2() {
                    @Override
                    public void a(d_2 billingResult, List list) {
                        for (Purchase p : (List<Purchase>) list) {
                            if (p.d() == 1) {
                                activity.onPurchaseSuccess(p);
                            }
                        }
                    }
                });
            billingClient.f(
                l0.h_2.a().b("inapp").a(),
                new l0.f_2() {
                    @Override
                    public void a(d_2 billingResult, List list) {
                        for (Purchase p : (List<Purchase>) list) {
                            if (p.d() == 1) {
                                activity.onPurchaseSuccess(p);
                            }
                        }
                    }
                });
            return new ArrayList();
        } catch (Exception err) {
            Log.e("IAPHelper", "IAP - getPurchasedProducts() error: " + err.toString(), err);
            return new ArrayList();
        }
    }

    /**
     * Loads products at once if billingClient.b() is true; otherwise loading waits for the next
     * setup that returns code 0.
     */
    void connectAndLoadProducts() {
        IapHelper self = this;
        runWhenConnected(() -> self.loadAvailableProducts());
    }

    /**
     * The product must already be in productDetails. productId is compared with each product's c()
     * ignoring case, so "ABC" matches "abc". An id with no match is logged and nothing launches.
     */
    void purchaseProduct(String productId) {
        try {
            Log.d("IAPHelper", "IAP - Launching billing flow for: " + productId);
            runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Find the matching ProductDetails object
                        ProductDetails result = null;
                        synchronized (lock) {
                            for (ProductDetails product : (List<ProductDetails>) productDetails) {
                                if (product.c().toLowerCase().equals(productId.toLowerCase())) {
                                    result = product;
                                    break;
                                }
                            }
                        }
                        if (result == null) {
                            Log.e("IAPHelper", "IAP - Identifier not recognized: " + productId);
                            return;
                        }
                        c_2.a_2 flowParams = c_2.a();
                        if (SUBSCRIPTION_IDS.contains(result.c())) {
                            List offers = result.e();
                            if (offers != null && !offers.isEmpty()) {
                                ProductDetails.SubscriptionOfferDetails offer = (ProductDetails.SubscriptionOfferDetails) offers.get(0);
                                flowParams.b(W1.a_2.a(
                                    c_2.b_2.a()
                                        .c(result)
                                        .b(offer.a())
                                        .a()));
                            }
                        } else {
                            flowParams.b(W1.b_2.a(
                                c_2.b_2.a()
                                    .c(result)
                                    .a()));
                        }
                        c_2 params = flowParams.a();
                        // Code 7 is reported as an existing purchase through
                        // onSingleProductPurchase, 0 needs no action here, 1 goes to
                        // onPurchaseCanceled, and any other code goes to onPurchaseFailure.
                        int responseCode = billingClient.c(activity, params).c();
                        if (responseCode == 7) {
                            Log.d("IAPHelper", "IAP - Billing flow already owned: " + result.toString());
                            activity.onSingleProductPurchase(result);
                        } else if (responseCode == 0) {
                            Log.d("IAPHelper", "IAP - Billing flow OK: " + result.toString());
                            // normal behaviour
                        } else if (responseCode == 1) {
                            Log.d("IAPHelper", "IAP - Billing flow user canceled: " + result.toString());
                            activity.onPurchaseCanceled();
                        } else {
                            Log.e("IAPHelper", "IAP - Billing flow error: " + responseCode);
                            activity.onPurchaseFailure(responseCode);
                        }
                    } catch (Exception err) {
                        Log.e("IAPHelper", "IAP - purchaseProduct() runnable error: " + err.toString(), err);
                    }
                } // run
            });
        } catch (Exception err) {
            // Errors inside the runnable are caught in run(); this catch covers only
            // runWhenConnected itself, such as queueing the task or calling billingClient.g.
            Log.e("IAPHelper", "IAP - purchaseProduct() error: " + err.toString(), err);
        }
    }

}
