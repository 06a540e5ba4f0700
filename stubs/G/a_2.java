// Stand-in for AndroidX's LocalBroadcastManager: broadcasts inside the app, delivered on the main
// thread to the registered receivers whose filter matches.
package G;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {

    private static a_2 instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Pair<BroadcastReceiver, IntentFilter>> receivers = new ArrayList<>();

    private a_2(Context context) {
        this.context = context;
    }

    // One per app.
    public static synchronized a_2 b(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new a_2(app);
        return instance;
    }

    // registerReceiver
    public synchronized void c(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(Pair.create(receiver, filter));
    }

    // sendBroadcast
    public void d(Intent intent) {
        handler.post(() -> {
            List<Pair<BroadcastReceiver, IntentFilter>> registered;
            synchronized (this) { registered = new ArrayList<>(receivers); }
            for (Pair<BroadcastReceiver, IntentFilter> entry : registered) {
                if (entry.second.match(context.getContentResolver(), intent, false, "a_2") >= 0) {
                    entry.first.onReceive(context, intent);
                }
            }
        });
    }

    // unregisterReceiver
    public synchronized void e(BroadcastReceiver receiver) {
        receivers.removeIf(entry -> entry.first == receiver);
    }
}
