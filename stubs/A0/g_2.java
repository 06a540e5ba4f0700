// Stand-in for Google Mobile Ads' AdRequest and its Builder.
package A0;

public final class g_2 {

    private g_2() { }

    public static final class a_2 {
        // build
        public g_2 g() {
            return new g_2();
        }
    }
}
