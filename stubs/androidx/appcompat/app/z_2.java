// Stand-in for an AndroidX helper the drive-now service hands its parsed route to. What it does
// is not known from the code; the route parse before it never yields a value, so nothing is done.
package androidx.appcompat.app;

public final class z_2 {

    private z_2() { }

    public static void a(Object value) {
    }
}
