package com.sydelio.weatherroute;

import A0.k_2;
import A0.l_2;

import E0.a_2;

import G0.b_2;

import a1.i_2;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.Arrays;

/**
 * Wrapper around AdView.
 *
 * Supports showing a full-screen interstitial ad.
 */
class AdViewHelper {
    private final static String TAG = "AdViewHelper";

    private final AsyncTask adIdTask = new AsyncTask<MainActivity, Void, String>() {
        @Override
        protected String doInBackground(MainActivity... activities) {
            try {
                String adIdInfo = a_2.a(activities[0]).a();
                Log.i(TAG, "Advertising ID: " + adIdInfo);
                return adIdInfo;
            } catch (IOException e) {
                Log.e(TAG, "Advertising ID error: " + e.toString(), e);
            } catch (i_2 e) {
                Log.e(TAG, "Advertising ID error: " + e.toString(), e);
            }
            return null;
        }
    };

    private AdView adView;
    private N0.a_2 interstitialAd;
    private MainActivity activity;
    private boolean firstRunCompleted;
    private boolean interstitialShown = false;

    AdViewHelper(MainActivity activity, int adViewResId, boolean firstRunCompleted) {
        try {
            this.activity = activity;
            this.firstRunCompleted = firstRunCompleted;

            adIdTask.execute(new MainActivity[]{activity});

            // Register the test device for ad requests.
            A0.s_2 requestConfiguration = new A0.s_2.a_2()
                    .b(Arrays.asList("63035694EBF935E494BA6B4C294D8CA6")).a();

            MobileAds.a(activity, initializationStatus -> onMobileAdsInitialized(initializationStatus));
            MobileAds.b(requestConfiguration);

            setupBannerAd(adViewResId);
            loadInterstitial();
        } catch (Exception e) {
            Log.e(TAG, "Constructor error: " + e.toString(), e);
        }
    }

    private static void onMobileAdsInitialized(b_2 initializationStatus) {
        Log.i(TAG, "MobileAds initialized");
    }

    private void showBanner() {
        try {
            adView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "setFirstRunCompleted() error: " + e.toString(), e);
        }
    }

    private void showInterstitial() {
        try {
            if (interstitialAd != null) {
                interstitialShown = true;
                interstitialAd.e(activity);
            }
        } catch (Exception e) {
            Log.e(TAG, "showInterstitial() error: " + e.toString(), e);
        }
    }

    private void setupBannerAd(int adViewResId) {
        adView = (AdView) activity.findViewById(adViewResId);

        adView.setAdListener(new A0.d_2() {
            @Override
            public void Y() {
                Log.d(TAG, "adView.onAdClicked()");
                try {
                    activity.notifyAdClick("banner");
                } catch (Exception e) {
                    Log.e(TAG, "adView.onAdClicked() error: " + e.toString(), e);
                }
            }

            @Override
            public void e() {
                Log.d(TAG, "adView.onAdClosed()");
            }

            @Override
            public void f(l_2 adError) {
                Log.i(TAG, "adView.onAdFailedToLoad(): " + adError.toString());
            }

            @Override
            public void k() {
                Log.d(TAG, "adView.onAdLoaded()");
            }

            @Override
            public void o() {
                Log.d(TAG, "adView.onAdOpened()");
            }
        });

        A0.g_2 adRequest = new A0.g_2.a_2().g();
        adView.b(adRequest);
        if (firstRunCompleted) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    private void loadInterstitial() {
        final String adUnitId = activity.getString(R.string.interstitial_ad_unit_id);
        A0.g_2 adRequest = new A0.g_2.a_2().g();

        N0.a_2.b(activity, adUnitId, adRequest, new N0.b_2() {
            @Override
            public void a(l_2 loadAdError) {
                Log.e(TAG, "interstitialAdView.onAdFailedToLoad() failed to load: " + loadAdError.c());
                interstitialAd = null;
            }

            @Override
            public void b(Object o) {
                c((N0.a_2) o);
            }

            public void c(N0.a_2 interstitialAd) {
                Log.d(TAG, "interstitialAdView.onAdLoaded()");
                AdViewHelper.this.interstitialAd = interstitialAd;
                AdViewHelper.this.interstitialAd.c(new k_2() {
                    @Override
                    public void a() {
                        super.a();

                        Log.d(TAG, "interstitialAdView.onAdClicked()");
                        try {
                            activity.notifyAdClick("interstitial");
                        } catch (Exception e) {
                            Log.e(TAG, "interstitialAdView.onAdClicked() error: " + e.toString(), e);
                        }
                    }

                    @Override
                    public void b() {
                        Log.d(TAG, "interstitialAdView.onAdDismissedFullScreenContent()");
                    }

                    @Override
                    public void c(A0.b_2 adError) {
                        Log.d(TAG, "interstitialAdView.onAdFailedToShowFullScreenContent(): " + adError.toString());
                    }

                    @Override
                    public void e() {
                        Log.d(TAG, "interstitialAdView.onAdShowedFullScreenContent()");
                        AdViewHelper.this.interstitialAd = null;
                    }
                });
            }
        });
    }

    void setFirstRunCompleted() {
        firstRunCompleted = true;
        if (adView != null) {
            activity.runOnUiThread(() -> showBanner());
        }
    }

    void maybeShowInterstitial() {
        // Show the interstitial at most once, and only after the first run.
        if (!interstitialShown && firstRunCompleted) {
            activity.runOnUiThread(() -> showInterstitial());
        }
    }

    void destroyBanner() {
        if (adView != null) {
            adView.c();
            adView.a();
            adView = null;
        }
    }
}
