package com.sydelio.weatherroute;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import util.ActivityCallbacks;

class LocationMonitor {

    private final r1.b_2 fusedClient;
    private final b1.f_2 settingsClient;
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
        fusedClient = r1.f_2.a(context);
        locationCallbacks = new LocationCallbacks();
        settingsClient = new b1.f_2.a_2(context)
            .a(r1.f_2.a)
            .b(locationCallbacks)
            .c(locationCallbacks)
            .d();
        locationRequest = LocationRequest.e();
        locationRequest.u(300000);
        locationRequest.t(150000);
        // balanced power accuracy
        locationRequest.v(102);
    }

    void stopUpdates() {
        if (settingsClient.i()) {
            fusedClient.e(locationCallbacks);
            settingsClient.e();
        }
    }

    String getLocationString() {
        return LocationCache.getLocationString();
    }

    private class LocationCallbacks
        extends r1.e_2
        implements
            b1.f_2.b_2,
            b1.f_2.c_2 {

        // LocationCallback implementation
        @Override
        public void c(LocationResult r) {
            super.c(r);
            if (r != null) {
                try {
                    LocationCache.updateLocation(r.e());
                    String loc = LocationCache.getLocationString();
                    Log.d("LocationCallback","Location updated: " + loc);
                    callback.updateRoute(loc);
                } catch (Exception err) {
                    Log.e("LocationCallback", err.toString(), err);
                }
            }
        }

        // GoogleApiClient.ConnectionCallbacks implementation
        @Override
        public void P0(Bundle connectionHint) {
            Log.d("Callbacks", "onConnected");
            fusedClient.a(locationRequest, this, Looper.myLooper());
        }

        @Override
        public void a(int cause) {
            Log.d("Callbacks", "onConnectionSuspended");
        }

        // GoogleApiClient.OnConnectionFailedListener implementation
        @Override
        public void J0(a1.b_2 result) {
            Log.d("Callbacks", "onConnectionFailed");
        }
    }

    void startUpdates() {
        try {
            settingsClient.d();
        } catch (Exception e) {
            Log.e("LocationMonitor", e.toString(), e);
            callback.showErrorDialog(callback.stackTraceToString(e));
        }
    }

    boolean isEnabled() { return enabled; }

}
