// Stand-in for Google Mobile Ads' InterstitialAd. No ad network here: a load answers with an ad
// whose show reports shown.
package N0;

import android.app.Activity;
import android.content.Context;

import A0.g_2;
import A0.k_2;

public class a_2 {

    private k_2 callback;

    // load
    public static void b(Context context, String adUnitId, g_2 request, b_2 loadCallback) {
        loadCallback.b(new a_2());
    }

    // setFullScreenContentCallback
    public void c(k_2 callback) {
        this.callback = callback;
    }

    // show
    public void e(Activity activity) {
        if (callback != null) callback.e();
    }
}
