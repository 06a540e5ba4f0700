// Stand-in for Play services' FusedLocationProviderClient: hands on to the framework's
// LocationManager and its GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // Each update reaches the callback on the given looper.
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = listeners.computeIfAbsent(callback, c -> location -> c.onLocationResult(new LocationResult(location)));
        // Only the GPS provider is used, where the fused client also draws on network sources.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
    }

    // A task already complete.
    public LastLocationTask getLastLocation() {
        return new LastLocationTask(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    public interface CompleteListener {
        void onComplete(LastLocationTask task);
    }

    public static final class LastLocationTask {
        private final Location location;

        LastLocationTask(Location location) {
            this.location = location;
        }

        public void addOnCompleteListener(CompleteListener listener) {
            // Calls the listener at once on the calling thread, where a Play services task calls
            // it on the main thread when done.
            listener.onComplete(this);
        }

        public boolean isSuccessful() {
            return true;
        }

        public Location getResult() {
            return location;
        }
    }
}
