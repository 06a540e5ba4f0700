// Stand-in for Play services' AdvertisingIdClient. There is no advertising-id service here, so
// asking for the id fails.
package E0;

import android.content.Context;

import java.io.IOException;

import a1.i_2;

public final class a_2 {

    private final String id;

    private a_2(String id) {
        this.id = id;
    }

    // getAdvertisingIdInfo
    public static a_2 a(Context context) throws IOException, i_2 {
        throw new IOException("No advertising-id service on this device");
    }

    // getId
    public String a() {
        return id;
    }
}
