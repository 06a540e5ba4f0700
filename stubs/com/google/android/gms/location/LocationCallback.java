// Stand-in for Play services' LocationCallback: a base class whose result does nothing.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) { }
}
