// Stand-in for a Google Mobile Ads internal value that o00 builds from its two providers' values.
package com.google.android.gms.internal.ads;

import com.google.android.gms.common.util.e_2;

public final class M60 {

    private final e_2 first;
    private final aO second;

    public M60(e_2 first, aO second) {
        this.first = first;
        this.second = second;
    }
}
