// Stand-in for Play services' GooglePlayServicesNotAvailableException.
package a1;

public class i_2 extends Exception {
}
