/*
 * Sets up and controls the app's Google Mobile Ads: a banner taken from the activity layout and
 * one full-screen interstitial. The constructor starts a background advertising-ID lookup,
 * initializes MobileAds with a test-device configuration, loads the banner and requests the
 * interstitial, and logs any failure instead of throwing it. The shared firstRunCompleted flag
 * gates both ads. Until the constructor or setFirstRunCompleted sets it, the banner is loaded but
 * hidden and the interstitial is refused. Clicks on either ad go to MainActivity.notifyAdClick
 * with the ad kind, and destroyBanner releases the banner.
 */
package com.sydelio.weatherroute;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.Arrays;

/**
 * Wrapper around AdView.
 *
 * Supports showing a full-screen interstitial ad.
 */
class AdViewHelper {
    private final static String TAG = "AdViewHelper";

    /**
     * One-shot background lookup of the device advertising ID. There is no onPostExecute override,
     * so the ID only reaches the log, and an IO or Play services failure returns null. An
     * AsyncTask instance can run only once, and the constructor executes it a single time.
     */
    private final AsyncTask adIdTask = new AsyncTask<MainActivity, Void, String>() {
        @Override
        protected String doInBackground(MainActivity... activities) {
            try {
                String adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(activities[0]).getId();
                Log.i(TAG, "Advertising ID: " + adIdInfo);
                return adIdInfo;
            } catch (IOException e) {
                Log.e(TAG, "Advertising ID error: " + e.toString(), e);
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.e(TAG, "Advertising ID error: " + e.toString(), e);
            }
            return null;
        }
    };

    /**
     * Banner found in the activity layout; null after destroyBanner, or if the constructor failed
     * before setupBannerAd assigned it.
     */
    private AdView adView;
    /**
     * Loaded interstitial waiting to be shown; null while loading, after a load failure, and once
     * it has been displayed.
     */
    private InterstitialAd interstitialAd;
    private MainActivity activity;
    /**
     * Gates both ads: while false the banner stays GONE and maybeShowInterstitial does nothing.
     */
    private boolean firstRunCompleted;
    /**
     * Set only when show() is actually called on a loaded ad, so requests made before loading
     * finishes do not use up the single showing.
     */
    private boolean interstitialShown = false;

    /**
     * Every step sits inside one try. If the view id is missing, for example, the banner setup
     * throws, the error is logged, loadInterstitial never runs and the later fields stay null.
     */
    AdViewHelper(MainActivity activity, int adViewResId, boolean firstRunCompleted) {
        try {
            this.activity = activity;
            this.firstRunCompleted = firstRunCompleted;

            // Runs on a background thread; the constructor does not wait for the ID.
            adIdTask.execute(new MainActivity[]{activity});

            // Register the test device for ad requests.
            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Arrays.asList("6396D1F9296E64FD760DF9F6AED71999")).build();

            MobileAds.initialize(activity, initializationStatus -> onMobileAdsInitialized(initializationStatus));
            MobileAds.setRequestConfiguration(requestConfiguration);

            // Banner setup reads activity and firstRunCompleted, so both are assigned first.
            setupBannerAd(adViewResId);
            loadInterstitial();
        } catch (Exception e) {
            Log.e(TAG, "Constructor error: " + e.toString(), e);
        }
    }

    private static void onMobileAdsInitialized(InitializationStatus initializationStatus) {
        Log.i(TAG, "MobileAds initialized");
    }

    /**
     * Runs on the UI thread, posted by setFirstRunCompleted; any exception here, such as from
     * adView being null, is caught and logged.
     */
    private void showBanner() {
        try {
            adView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "setFirstRunCompleted() error: " + e.toString(), e);
        }
    }

    /**
     * The flag is set before show() is called, so it stays set even if showing then fails; with no
     * loaded ad this does nothing and the flag stays false.
     */
    private void showInterstitial() {
        try {
            if (interstitialAd != null) {
                interstitialShown = true;
                interstitialAd.show(activity);
            }
        } catch (Exception e) {
            Log.e(TAG, "showInterstitial() error: " + e.toString(), e);
        }
    }

    private void setupBannerAd(int adViewResId) {
        // The view must exist in the activity's current layout; a null result makes the next call
        // throw, which the constructor catches.
        adView = activity.findViewById(adViewResId);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                Log.d(TAG, "adView.onAdClicked()");
                try {
                    activity.notifyAdClick("banner");
                } catch (Exception e) {
                    Log.e(TAG, "adView.onAdClicked() error: " + e.toString(), e);
                }
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "adView.onAdClosed()");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.i(TAG, "adView.onAdFailedToLoad(): " + adError.toString());
            }

            @Override
            public void onAdLoaded() {
                Log.d(TAG, "adView.onAdLoaded()");
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "adView.onAdOpened()");
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The ad is requested whatever the flag says; only its visibility waits for the first run,
        // so it may already be loaded when setFirstRunCompleted shows it.
        if (firstRunCompleted) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    private void loadInterstitial() {
        final String adUnitId = activity.getString(R.string.interstitial_ad_unit_id);
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.e(TAG, "interstitialAdView.onAdFailedToLoad() failed to load: " + loadAdError.getMessage());
                // Clearing the reference keeps showInterstitial a no-op; no new load is attempted
                // here.
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Log.d(TAG, "interstitialAdView.onAdLoaded()");
                // Qualified with the outer instance because the callback parameter shadows the
                // field.
                AdViewHelper.this.interstitialAd = interstitialAd;
                AdViewHelper.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();

                        Log.d(TAG, "interstitialAdView.onAdClicked()");
                        try {
                            activity.notifyAdClick("interstitial");
                        } catch (Exception e) {
                            Log.e(TAG, "interstitialAdView.onAdClicked() error: " + e.toString(), e);
                        }
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d(TAG, "interstitialAdView.onAdDismissedFullScreenContent()");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d(TAG, "interstitialAdView.onAdFailedToShowFullScreenContent(): " + adError.toString());
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d(TAG, "interstitialAdView.onAdShowedFullScreenContent()");
                        // Dropping the reference after display means the same ad is never shown
                        // twice; no replacement ad is loaded.
                        AdViewHelper.this.interstitialAd = null;
                    }
                });
            }
        });
    }

    /**
     * Also unlocks maybeShowInterstitial. The banner change is posted to the UI thread, so callers
     * need not be on it.
     */
    void setFirstRunCompleted() {
        firstRunCompleted = true;
        if (adView != null) {
            activity.runOnUiThread(() -> showBanner());
        }
    }

    /**
     * Safe to call repeatedly: until a loaded ad is shown, each call posts another attempt. For
     * example, a call made before loading finishes posts a no-op and leaves interstitialShown
     * false for the next call.
     */
    void maybeShowInterstitial() {
        // Show the interstitial at most once, and only after the first run.
        if (!interstitialShown && firstRunCompleted) {
            activity.runOnUiThread(() -> showInterstitial());
        }
    }

    /**
     * Pauses then destroys the banner and drops the reference, so a second call does nothing.
     */
    void destroyBanner() {
        if (adView != null) {
            adView.pause();
            adView.destroy();
            adView = null;
        }
    }
}
