// Stand-in for Play services' LocationRequest. The GPS provider it is handed to takes only the
// interval.
package com.google.android.gms.location;

public final class LocationRequest {

    public long interval;

    public LocationRequest() { }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Ignored here; Play services stores it.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
