// Stand-in for Play services' ConnectionResult.
package a1;

public final class b_2 {
}
