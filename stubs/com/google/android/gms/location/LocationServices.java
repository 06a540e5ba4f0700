// Stand-in for Play services' LocationServices: the fused location client and the location API.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    // The location API, handed to the API client's builder.
    public static final LocationServices API = new LocationServices();

    private LocationServices() { }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
