/*
 * Reports network connectivity changes to MainActivity: startListening registers a receiver for
 * CONNECTIVITY_ACTION, and each such broadcast calls activity.onNetworkStateChanged with the
 * current isConnected() result. stopListening unregisters the receiver, and the listening flag
 * makes a stop before any start, or a second stop, a no-op.
 */
package com.sydelio.weatherroute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Objects;

class ConnectivityMonitor {

    private final MainActivity activity;
    private boolean listening;
    private final BroadcastReceiver receiver;

    ConnectivityMonitor(MainActivity activity) {
        this.activity = activity;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // requireNonNull throws if a broadcast arrives without an action.
                switch (Objects.requireNonNull(intent.getAction())) {
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        ConnectivityMonitor.this.activity.onNetworkStateChanged(isConnected());
                        break;
                }
            }
        };
    }

    void stopListening() {
        if (!listening) {
            return;
        }
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
        listening = false;
    }

    boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected; no active network gives false.
        return info != null && info.isConnectedOrConnecting();
    }

    void startListening() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(receiver, filter);
        listening = true;
    }

}
