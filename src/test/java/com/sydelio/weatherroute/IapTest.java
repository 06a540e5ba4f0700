/*
 * Tests in-app purchase handling against the a_2 store: catalogue products reach the page with
 * prices, and each outcome code set through setFlowOutcome leads to a success, canceled or failure
 * push. Code 0 with a purchase succeeds and removes the ad view, 7 counts as success without
 * purchase details, 3 and 6 fail, and only 3 opens a new dialog. Purchases already owned at launch
 * are replayed to the page.
 */
package com.sydelio.weatherroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class IapTest extends HostedApp {

    private static final String REMOVE_ADS = "com.sydelio.weatherroute.removeads";
    private static final String SUBSCRIPTION = "com.sydelio.weatherroute.subscription";

    @Before
    public void stockTheStore() {
        a_2.catalogue.add(new ProductDetails(REMOVE_ADS, "inapp", "$1.99"));
        a_2.catalogue.add(new ProductDetails(SUBSCRIPTION, "subs", "$0.99"));
    }

    /**
     * Prefix match, as the logged purchase text goes on past what the test fixes.
     */
    private static boolean logged(String start) {
        return ShadowLog.getLogsForTag("IAPHelper").stream().anyMatch(log -> log.msg.startsWith(start));
    }

    @Test
    public void productsReachThePageWithPricesAndAnUnpaidPurchaseIsCanceled() throws Exception {
        launch(true);
        ready();
        // The escaped quotes show the product list goes out as JSON inside a single-quoted string,
        // in catalogue order.
        assertTrue(pushed("notifyIAPProducts('[{ \\\"identifier\\\": \\\"" + REMOVE_ADS + "\\\", \\\"price\\\": \\\"$1.99\\\" },"
                + "{ \\\"identifier\\\": \\\"" + SUBSCRIPTION + "\\\", \\\"price\\\": \\\"$0.99\\\" }]')"));
        // The base class's default outcome 1 makes this purchase canceled.
        bridge(page -> page.jsIapStartPurchase(REMOVE_ADS));
        assertTrue(pushed("notifyIAPPurchaseCanceled()"));
    }

    @Test
    public void purchaseOutcomesReachThePage() throws Exception {
        launch(true);
        ready();
        // Code 0 with one purchase: success carries its order id and token, the ad view leaves the
        // layout and the purchase is logged as acknowledged.
        a_2.setFlowOutcome(0, List.of(new Purchase("GPA.1", "token-1", List.of(REMOVE_ADS), 1, false)));
        bridge(page -> page.jsIapStartPurchase(REMOVE_ADS));
        assertTrue(pushed("notifyIAPPurchaseSuccess('" + REMOVE_ADS + "', 'GPA.1', 'token-1')"));
        assertNull(activity.findViewById(R.id.view_ad));
        assertTrue(logged("IAP - Purchase acknowledged for: Purchase{GPA.1"));

        a_2.setFlowOutcome(7, null);
        bridge(page -> page.jsIapStartPurchase(SUBSCRIPTION));
        // Code 7 with no purchase still counts as success; the missing order id and token arrive
        // as the text 'null'.
        assertTrue(pushed("notifyIAPPurchaseSuccess('" + SUBSCRIPTION + "', 'null', 'null')"));

        a_2.setFlowOutcome(3, null);
        bridge(page -> page.jsIapStartPurchase(SUBSCRIPTION));
        assertTrue(pushed("notifyIAPPurchaseFailure()"));
        AlertDialog billingError = latestDialog();
        assertEquals("Weather Route Billing error", shadowOf(billingError).getTitle().toString());

        // Cleared so the failure found next must come from this call.
        pushes().clear();
        a_2.setFlowOutcome(6, null);
        bridge(page -> page.jsIapStartPurchase(SUBSCRIPTION));
        assertTrue(pushed("notifyIAPPurchaseFailure()"));
        // Code 6 also fails but opens no new dialog; the latest is still the one from code 3.
        assertSame(billingError, latestDialog());
    }

    @Test
    public void ownedPurchasesAreReplayedAndAnUnknownProductIsOnlyLogged() throws Exception {
        // Owned before launch, so it is found at startup and replayed once the page is ready.
        a_2.purchases.add(new Purchase("GPA.2", "token-2", List.of(SUBSCRIPTION), 1, true));
        launch(true);
        ready();
        assertTrue(pushed("notifyIAPPurchaseSuccess('" + SUBSCRIPTION + "', 'GPA.2', 'token-2')"));
        pushes().clear();
        // An id not in the catalogue pushes nothing and is only logged.
        bridge(page -> page.jsIapStartPurchase("com.sydelio.weatherroute.unknown"));
        assertTrue(pushes().isEmpty());
        assertTrue(logged("IAP - Identifier not recognized: com.sydelio.weatherroute.unknown"));
    }
}
