/*
 * Takes two ez0 sources, casts the value each one's b() returns to e_2 and aO, and wraps the pair
 * in a new M60 on each call.
 */
package com.google.android.gms.internal.ads;

public final class o00 implements Ny0 {
    private final ez0 a;
    private final ez0 b;

    public o00(ez0 first, ez0 second) {
        this.a = first;
        this.b = second;
    }

    @Override
    public final Object b() {
        com.google.android.gms.common.util.e_2 firstValue = (com.google.android.gms.common.util.e_2) this.a.b();
        aO secondValue = (aO) this.b.b();
        return new M60(firstValue, secondValue);
    }
}
