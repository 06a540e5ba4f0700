// Stand-in for Google Mobile Ads' RequestConfiguration and its Builder.
package com.google.android.gms.ads;

import java.util.List;

public final class RequestConfiguration {

    private RequestConfiguration() { }

    public static final class Builder {
        // No ad server here to tell.
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
