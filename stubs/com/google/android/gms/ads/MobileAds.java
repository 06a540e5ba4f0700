// Stand-in for Google Mobile Ads' MobileAds: initialising calls the listener back at once.
package com.google.android.gms.ads;

import android.content.Context;

import A0.s_2;
import G0.b_2;

public final class MobileAds {

    public interface InitializationListener {
        void a(b_2 status);
    }

    private MobileAds() { }

    // initialize
    public static void a(Context context, InitializationListener listener) {
        listener.a(new b_2());
    }

    // setRequestConfiguration: no ad server here to send it to.
    public static void b(s_2 configuration) {
    }
}
