// Stand-in for Google Mobile Ads' AdError.
package A0;

public class b_2 {

    private final String message;

    public b_2(String message) {
        this.message = message;
    }

    // getMessage
    public String c() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
