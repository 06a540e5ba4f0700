// Stand-in for Play services' LocationCallback: a base class whose result does nothing.
package r1;

import com.google.android.gms.location.LocationResult;

public class e_2 {

    // onLocationResult
    public void c(LocationResult result) { }
}
