/*
 * Checks that o00.b() builds a new M60 on every call, asking each of its two suppliers once per
 * call, and that b() throws ClassCastException once the first supplier no longer yields e_2.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.util.e_2;

import org.junit.Test;

public class O00Test {

    @Test
    public void eachCallBuildsM60FromBothProvidersCurrentValuesAndWrongTypesFail() {
        // Counters live in an array so the lambdas can update them; two calls to b() must leave
        // both at 2.
        int[] calls = new int[2];
        o00 provider = new o00(() -> { calls[0]++; return new e_2(); }, () -> { calls[1]++; return new aO(); });
        Object first = provider.b();
        Object second = provider.b();
        assertTrue(first instanceof M60);
        assertNotSame(first, second);
        assertArrayEquals(new int[]{2, 2}, calls);
        assertThrows(ClassCastException.class, () -> new o00(aO::new, aO::new).b());
    }
}
