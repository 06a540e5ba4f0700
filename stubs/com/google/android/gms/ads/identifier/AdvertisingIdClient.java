// Stand-in for Play services' AdvertisingIdClient. There is no advertising-id service here, so
// asking for the id fails.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

public final class AdvertisingIdClient {

    private AdvertisingIdClient() { }

    public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException {
        throw new IOException("No advertising-id service on this device");
    }

    public static final class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
