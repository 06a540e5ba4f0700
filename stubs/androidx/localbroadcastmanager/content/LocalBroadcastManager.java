// Stand-in for AndroidX's LocalBroadcastManager: broadcasts inside the app, delivered on the main
// thread to the registered receivers whose filter matches.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Pair<BroadcastReceiver, IntentFilter>> receivers = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    // One per app.
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new LocalBroadcastManager(app);
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(Pair.create(receiver, filter));
    }

    /**
     * Receivers are matched when the posted task runs, not at send time as in the library, so one
     * registered in between also gets the intent; nothing is returned, unlike the library's
     * boolean.
     */
    public void sendBroadcast(Intent intent) {
        handler.post(() -> {
            List<Pair<BroadcastReceiver, IntentFilter>> registered;
            synchronized (this) { registered = new ArrayList<>(receivers); }
            for (Pair<BroadcastReceiver, IntentFilter> entry : registered) {
                if (entry.second.match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    entry.first.onReceive(context, intent);
                }
            }
        });
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.removeIf(entry -> entry.first == receiver);
    }
}
