// Stand-in for Google Mobile Ads' RequestConfiguration and its Builder.
package A0;

import java.util.List;

public final class s_2 {

    private s_2() { }

    public static final class a_2 {
        // setTestDeviceIds: no ad server here to tell.
        public a_2 b(List<String> ids) {
            return this;
        }

        // build
        public s_2 a() {
            return new s_2();
        }
    }
}
