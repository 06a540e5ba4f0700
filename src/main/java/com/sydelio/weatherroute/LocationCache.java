/*
 * Holds the latest device position as one process-wide static FloatPair guarded by lock;
 * updateLocation writes it, and readers get a copy or a "lat,lon" string.
 */
package com.sydelio.weatherroute;

import android.location.Location;
import android.util.Log;

public abstract class LocationCache {

    private static Object lock = new Object();
    private static FloatPair lastLocation;

    public static FloatPair getLastLocation() {
        synchronized (lock) {
            if (lastLocation != null) {
                // Returns a new pair, so changes made by a caller never reach the cached value.
                return new FloatPair(lastLocation.latitude, lastLocation.longitude);
            } else {
                return null;
            }
        }
    }

    public static String getLocationString() {
        FloatPair position = getLastLocation();
        if (position != null) {
            // Before any update this gives ""; a position of 12.5 and -3.25 gives "12.5,-3.25".
            return "" + position.latitude + "," + position.longitude;
        } else {
            return "";
        }
    }

    public static void updateLocation(Location location) {
        synchronized (lock) {
            // Narrows both doubles to float, losing precision; location must be non-null.
            lastLocation = new FloatPair(
                (float) location.getLatitude(),
                (float) location.getLongitude());
            Log.d("LocationMonitor", "Location updated: " + lastLocation.latitude + "," + lastLocation.longitude);
        }
    }

}
