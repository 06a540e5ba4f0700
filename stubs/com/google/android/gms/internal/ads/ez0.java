// Stand-in for a Google Mobile Ads internal provider: hands out its current value.
package com.google.android.gms.internal.ads;

public interface ez0 {
    Object b();
}
