// Stand-in for Google Mobile Ads' LoadAdError.
package A0;

public class l_2 extends b_2 {

    public l_2(String message) {
        super(message);
    }
}
