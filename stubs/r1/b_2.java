// Stand-in for Play services' FusedLocationProviderClient: hands on to the framework's
// LocationManager and its GPS provider.
package r1;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.HashMap;
import java.util.Map;

public class b_2 {

    private final LocationManager manager;
    private final Map<e_2, LocationListener> listeners = new HashMap<>();

    b_2(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // requestLocationUpdates: each update reaches the callback on the given looper.
    public void a(LocationRequest request, e_2 callback, Looper looper) {
        LocationListener listener = listeners.computeIfAbsent(callback, c -> location -> c.c(new LocationResult(location)));
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener, looper);
    }

    // removeLocationUpdates
    public void e(e_2 callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
    }

    // getLastLocation: a task already complete.
    public LastLocationTask d() {
        return new LastLocationTask(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    public interface CompleteListener {
        void a(LastLocationTask task);
    }

    public static final class LastLocationTask {
        private final Location location;

        LastLocationTask(Location location) {
            this.location = location;
        }

        // addOnCompleteListener
        public void c(CompleteListener listener) {
            listener.a(this);
        }

        // isSuccessful
        public boolean n() {
            return true;
        }

        // getResult
        public Object k() {
            return location;
        }
    }
}
