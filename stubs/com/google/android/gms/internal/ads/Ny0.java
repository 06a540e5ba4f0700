// Stand-in for a Google Mobile Ads internal provider type: o00 implements it.
package com.google.android.gms.internal.ads;

public interface Ny0 {
    Object b();
}
