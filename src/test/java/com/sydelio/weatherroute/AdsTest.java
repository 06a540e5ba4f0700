/*
 * Drives the ad flow through the page bridge and counts AdViewHelper log lines to see which ads
 * loaded or showed. The banner stays hidden until the page reports first run completed, then
 * clicks on it are pushed back to the page.
 */
package com.sydelio.weatherroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends HostedApp {

    /**
     * Counts log entries under the AdViewHelper tag whose message matches exactly.
     */
    private static long adLogs(String message) {
        return ShadowLog.getLogsForTag("AdViewHelper").stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void firstRunShowsBannerSearchShowsInterstitialOnceAndClicksReachThePage() throws Exception {
        launch(true);
        ready();
        View banner = activity.findViewById(R.id.view_ad);
        assertEquals(View.GONE, banner.getVisibility());
        bridge(NativeMobileInterface::jsFirstRunCompleted);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Two search ends with this flag set yield one shown interstitial, and the flag reads
        // false afterwards.
        PreferenceStore.putBoolean(activity, "drive_now_updates", true);
        bridge(page -> page.jsSearchEnded(true));
        bridge(page -> page.jsSearchEnded(true));
        assertEquals(1, adLogs("interstitialAdView.onAdShowedFullScreenContent()"));
        assertFalse(PreferenceStore.getBoolean(activity, "drive_now_updates"));
        banner.performClick();
        idle();
        assertTrue(pushed("notifyClickAd('banner')"));
    }

    @Test
    public void secondLaunchInTheSameProcessLoadsBannerAndInterstitial() {
        launch(true);
        // Destroys the first activity so the second launch builds a new one in the same process;
        // each launch must log one banner load and one interstitial load, 2 of each in all.
        controller.pause().stop().destroy();
        launch(true);
        assertEquals(2, adLogs("adView.onAdLoaded()"));
        assertEquals(2, adLogs("interstitialAdView.onAdLoaded()"));
    }
}
