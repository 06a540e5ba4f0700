// Stand-in for Play services' LocationRequest. The GPS provider it is handed to takes only the
// interval.
package com.google.android.gms.location;

public final class LocationRequest {

    public long interval;

    public LocationRequest() { }

    // create
    public static LocationRequest e() {
        return new LocationRequest();
    }

    // setInterval
    public LocationRequest u(long millis) {
        interval = millis;
        return this;
    }

    // setFastestInterval
    public LocationRequest t(long millis) {
        return this;
    }

    // setPriority
    public LocationRequest v(int priority) {
        return this;
    }
}
