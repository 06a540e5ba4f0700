// Stand-in for Play services' GoogleApiClient: connecting succeeds at once and reports
// onConnected to the connection callbacks.
package b1;

import android.content.Context;
import android.os.Bundle;

public class f_2 {

    private final b_2 callbacks;
    private boolean connected;

    private f_2(b_2 callbacks) {
        this.callbacks = callbacks;
    }

    // connect
    public void d() {
        connected = true;
        if (callbacks != null) callbacks.P0(null);
    }

    // disconnect
    public void e() {
        connected = false;
    }

    // isConnected
    public boolean i() {
        return connected;
    }

    // ConnectionCallbacks
    public interface b_2 {
        void P0(Bundle connectionHint);

        void a(int cause);
    }

    // OnConnectionFailedListener
    public interface c_2 {
        void J0(a1.b_2 result);
    }

    public static class a_2 {
        private b_2 callbacks;

        public a_2(Context context) { }

        // addApi
        public a_2 a(Object api) {
            return this;
        }

        // addConnectionCallbacks
        public a_2 b(b_2 callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        // addOnConnectionFailedListener: connecting never fails here.
        public a_2 c(c_2 listener) {
            return this;
        }

        // build
        public f_2 d() {
            return new f_2(callbacks);
        }
    }
}
