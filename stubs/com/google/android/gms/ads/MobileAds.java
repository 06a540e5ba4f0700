// Stand-in for Google Mobile Ads' MobileAds: initialising calls the listener back at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;

public final class MobileAds {

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    private MobileAds() { }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }

    // No ad server here to send it to.
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
