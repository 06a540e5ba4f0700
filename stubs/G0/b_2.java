// Stand-in for Google Mobile Ads' InitializationStatus.
package G0;

public final class b_2 {
}
