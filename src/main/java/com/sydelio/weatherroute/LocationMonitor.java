/*
 * Requests periodic fused location updates and forwards each fix to the activity callbacks.
 * startUpdates connects a GoogleApiClient, and onConnected then requests updates on the current
 * thread's looper. Each result is stored in LocationCache and passed on as a "lat,lon" string
 * through callback.updateLocation. stopUpdates removes the request and disconnects, but only while
 * the client is connected. The enabled flag is only stored and returned by isEnabled.
 */
package com.sydelio.weatherroute;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import util.ActivityCallbacks;

class LocationMonitor {

    private final FusedLocationProviderClient fusedClient;
    private final GoogleApiClient apiClient;
    private final LocationRequest locationRequest;
    private final LocationCallbacks locationCallbacks;
    private final ActivityCallbacks callback;
    private final boolean enabled;

    LocationMonitor(
            Context context,
            ActivityCallbacks callback,
            boolean enabled) {
        this.callback = callback;
        this.enabled = enabled;
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        locationCallbacks = new LocationCallbacks();
        apiClient = new GoogleApiClient.Builder(context)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(locationCallbacks)
            .addOnConnectionFailedListener(locationCallbacks)
            .build();
        locationRequest = LocationRequest.create();
        // Asks for a fix about every 5 minutes and accepts fixes as often as every 2.5 minutes;
        // both values are in milliseconds.
        locationRequest.setInterval(300000);
        locationRequest.setFastestInterval(150000);
        // balanced power accuracy
        locationRequest.setPriority(102);
    }

    void stopUpdates() {
        if (apiClient.isConnected()) {
            fusedClient.removeLocationUpdates(locationCallbacks);
            apiClient.disconnect();
        }
    }

    String getLocationString() {
        return LocationCache.getLocationString();
    }

    /**
     * One object serves as both the location callback and the connection listener, so the instance
     * passed to requestLocationUpdates is the same one removeLocationUpdates gets in stopUpdates.
     */
    private class LocationCallbacks
        extends LocationCallback
        implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        // LocationCallback implementation
        @Override
        public void onLocationResult(LocationResult r) {
            super.onLocationResult(r);
            // A null result is ignored. Any failure while caching or forwarding is logged and does
            // not propagate out of the callback.
            if (r != null) {
                try {
                    LocationCache.updateLocation(r.getLastLocation());
                    String loc = LocationCache.getLocationString();
                    Log.d("LocationCallback","Location updated: " + loc);
                    callback.updateLocation(loc);
                } catch (Exception err) {
                    Log.e("LocationCallback", err.toString(), err);
                }
            }
        }

        // GoogleApiClient.ConnectionCallbacks implementation
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d("Callbacks", "onConnected");
            // Looper.myLooper() is the looper of the thread running onConnected, so location
            // results are delivered on that thread.
            fusedClient.requestLocationUpdates(locationRequest, this, Looper.myLooper());
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Suspension and failure are only logged; nothing here requests updates again.
            Log.d("Callbacks", "onConnectionSuspended");
        }

        // GoogleApiClient.OnConnectionFailedListener implementation
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.d("Callbacks", "onConnectionFailed");
        }
    }

    void startUpdates() {
        try {
            // Only failures thrown by connect() itself reach the error dialog; failures reported
            // later arrive in onConnectionFailed, which just logs them.
            apiClient.connect();
        } catch (Exception e) {
            Log.e("LocationMonitor", e.toString(), e);
            callback.showErrorDialog(callback.stackTraceToString(e));
        }
    }

    boolean isEnabled() { return enabled; }

}
