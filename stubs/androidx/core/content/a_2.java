// Stand-in for AndroidX Core's ContextCompat permission check: hands on to Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public final class a_2 {

    private a_2() { }

    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
