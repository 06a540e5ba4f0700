// Stand-in for Play services' LocationServices: the fused location client and the location API.
package r1;

import android.content.Context;

public final class f_2 {

    // The location API, handed to the API client's builder.
    public static final f_2 a = new f_2();

    private f_2() { }

    // getFusedLocationProviderClient
    public static b_2 a(Context context) {
        return new b_2(context);
    }
}
