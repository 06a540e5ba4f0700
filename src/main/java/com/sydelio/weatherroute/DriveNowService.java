/*
 * Runs location updates from the fused provider and stores each fix in LocationCache, moving to
 * the foreground with an ongoing notification once the last client unbinds. A client starts
 * updates through requestLocationUpdates(), which also starts the service and sets the preference
 * flag that onUnbind later reads. onUnbind goes foreground only when no configuration change is
 * pending and both preference flags are true, and onBind/onRebind drop the foreground state again.
 * The notification's stop action re-sends a start intent with EXTRA_STARTED_FROM_NOTIFICATION,
 * which onStartCommand routes to exitService to remove updates, clear the flags, cancel
 * notifications and tell the UI to exit. onCreate must complete first, because the other methods
 * use the client, request and callback it sets up.
 */
package com.sydelio.weatherroute;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.z_2;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.squareup.moshi.Moshi;

import java.util.Locale;

public class DriveNowService extends Service {

    /**
     * The same ID is used to create the channel in onCreate and to tag notifications in
     * buildNotification; on Android O and later they must match or the notification is not shown.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "channel_01";
    private static final String PACKAGE_NAME = "com.sydelio.weatherroute";
    private static final String TAG = "DriveNowService";
    /**
     * Passed to startForeground in onUnbind; exitService cancels every notification of this app,
     * so it needs no ID.
     */
    private static final int NOTIFICATION_ID = 87654321;

    // Public action for broadcasts
    public static final String ACTION_BROADCAST = PACKAGE_NAME + ".drivenowservice.broadcast";
    // Public request for exiting
    public static final String EXTRA_EXIT_ACTIVITY = PACKAGE_NAME + ".drivenowservice.exit_activity";
    // Public request for stopping a foreground service
    public static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".drivenowservice.started_from_notification";

    // SharedPreference keys
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";
    /**
     * Together with KEY_REQUESTING_LOCATION_UPDATES, this gates the foreground start in onUnbind;
     * this class only writes false to it, in exitService and removeLocationUpdates.
     */
    private static final String KEY_DRIVE_NOW_UPDATES = "drive_now_updates";

    /**
     * Returned from onBind; getService() hands a bound client this very instance, which works only
     * for clients in the same process.
     */
    private final IBinder binder = new LocalBinder();

    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationClient;
    private NotificationManager notificationManager;
    /**
     * Set by onConfigurationChanged and cleared by onBind/onRebind; while it is true, an unbind
     * does not promote the service to the foreground.
     */
    private boolean configChanging = false;
    private Handler handler;
    /**
     * onNewLocation reads stopped while holding this monitor.
     */
    private final Object lock = new Object();
    /**
     * When true, onNewLocation returns before building a request; requestLocationUpdates resets it
     * to false.
     */
    private boolean stopped;
    private Integer pending = null;

    class LocalBinder extends Binder {
        DriveNowService getService() {
            return DriveNowService.this;
        }
    }

    /**
     * Asks for a fix every 300000 ms (5 minutes) and accepts one as often as every 150000 ms (2.5
     * minutes).
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(300000);
        locationRequest.setFastestInterval(150000);
        locationRequest.setPriority(100);
    }

    /**
     * Steps run in order and any exception ends the rest, so a failure partway leaves the later
     * steps undone. The exit extra goes out through LocalBroadcastManager, so only receivers in
     * this process see it.
     */
    private void exitService(Intent intent) {
        try {
            Log.d(TAG, "Stopping service");
            removeLocationUpdates();

            PreferenceStore.putBoolean(DriveNowService.this, KEY_DRIVE_NOW_UPDATES, false);
            notificationManager.cancelAll();

            // Tell the UI client to exit.
            Intent exitIntent = new Intent(DriveNowService.ACTION_BROADCAST);
            exitIntent.putExtra(EXTRA_EXIT_ACTIVITY, true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(exitIntent);
            stopSelf();
        } catch (Exception e) {
            Log.e(TAG, "Error in exitService(): " + e.toString(), e);
        }
    }

    /**
     * Keeps the first two characters of the default locale's string form in lower case, e.g.
     * "fr_CA" gives "fr" and "en_US" gives "en".
     */
    private String getLanguageCode() {
        return Locale.getDefault().toString().substring(0, 2).toLowerCase();
    }

    /**
     * Needs fine or coarse permission; without either it only logs. Otherwise the result arrives
     * later in the completion listener, which updates LocationCache only on success with a
     * non-null location.
     */
    @SuppressLint("MissingPermission")
    private void getLastLocation() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Error in getLastLocation(): Location permissions not available");
            } else {
                fusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Location l = task.getResult();
                        LocationCache.updateLocation(l);
                        Log.d(TAG, "Got updated location: " + l.toString());
                    } else {
                        Log.w(TAG, "Failed to get location.");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in getLastLocation(): " + e.toString(), e);
        }
    }

    /**
     * The first action reopens MainActivity with SINGLE_TOP, so an instance already on top is
     * reused. The second re-sends a start intent to this service carrying
     * EXTRA_STARTED_FROM_NOTIFICATION, which onStartCommand turns into exitService.
     */
    private Notification buildNotification(String text, String contentText) {
        Log.d(TAG, "Getting notification");
        Intent stopServiceIntent = new Intent(this, DriveNowService.class).putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        PendingIntent servicePendingIntent;
        // Android 12 (S) and later reject PendingIntents that do not state their mutability, so
        // FLAG_IMMUTABLE is added there. FLAG_UPDATE_CURRENT with request code 0 replaces the
        // extras of any matching PendingIntent already present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            servicePendingIntent = PendingIntent.getService(this, 0, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            servicePendingIntent = PendingIntent.getService(this, 0, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Intent returnIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent returnPendingIntent = PendingIntent.getActivity(this, 0, returnIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .addAction(R.drawable.ic_launcher_main, getString(R.string.disablednnotification1), returnPendingIntent)
                .addAction(R.drawable.ic_launcher_main, getString(R.string.disablednnotification2), servicePendingIntent)
                .setContentTitle(text)
                .setContentText(contentText)
                .setTicker(contentText)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher_main)
                .setColor(getResources().getColor(R.color.colorAccent));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        return builder.build();
    }

    // The request URL is never completed: both paths end in a NullPointerException, which the caller logs.
    private void buildApiUrl() {
        String url = "";
        url += "https://routes-api.example/production";
        url += "/public/drive-now";
        url += "/v1";

        getLanguageCode();
        url += "?time_inc=30";
        url += "&max_time=120";

        FloatPair location = LocationCache.getLastLocation();
        if (location != null) {
            throw new NullPointerException();
        }

        url += "&mode=";
        throw new NullPointerException();
    }

    /**
     * A null location is ignored. Exceptions thrown by buildApiUrl are caught and logged here, so
     * both callers, the location callback and onUnbind, carry on normally.
     */
    private void onNewLocation(FloatPair location) {
        if (location == null) { return; }
        try {
            Log.i(TAG, "New location: " + location.latitude + "," + location.longitude);

            synchronized (lock) {
                if (this.stopped) { return; }
            }
            Log.d(TAG, "Running updates");

            buildApiUrl();
        } catch (Exception e) {
            Log.e(TAG, "Error in onNewLocation(): " + e.toString(), e);
        }
    }

    /**
     * Removes location updates and stops the service. A {@link SecurityException} is only logged.
     */
    public void removeLocationUpdates() {
        try {
            Log.i(TAG, "Removing location updates; stopping service");
            try {
                // On success, updates are removed, both flags are cleared and the service stops,
                // in that order. If removal throws SecurityException, the later lines never run
                // and the requesting flag is written back to true because updates are still
                // active.
                fusedLocationClient.removeLocationUpdates(locationCallback);
                PreferenceStore.putBoolean(DriveNowService.this, KEY_REQUESTING_LOCATION_UPDATES, false);
                PreferenceStore.putBoolean(DriveNowService.this, KEY_DRIVE_NOW_UPDATES, false);
                stopSelf();
            } catch (SecurityException unlikely) {
                Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
                PreferenceStore.putBoolean(DriveNowService.this, KEY_REQUESTING_LOCATION_UPDATES, true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in removeLocationUpdates(): " + e.toString(), e);
        }
    }

    /**
     * Makes a request for location updates and starts the service. A {@link SecurityException} is only logged.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates() {
        // The flag is written before startService so it is already set when onStartCommand and
        // later an onUnbind run. startService makes the service a started one, so it can outlive
        // its bound clients. Updates are delivered on the looper of the thread that calls this
        // method, and a SecurityException resets the flag to false.
        try {
            Log.i(TAG, "Requesting location updates; starting service");
            this.stopped = false;
            PreferenceStore.putBoolean(DriveNowService.this, KEY_REQUESTING_LOCATION_UPDATES, true);
            startService(new Intent(getApplicationContext(), DriveNowService.class));
            try {
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            } catch (SecurityException unlikely) {
                Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
                PreferenceStore.putBoolean(DriveNowService.this, KEY_REQUESTING_LOCATION_UPDATES, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in requestLocationUpdates(): " + e.toString(), e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client means the UI is visible, so the service leaves the foreground and removes
        // its notification (true). The binder is returned even if this fails.
        try {
            Log.i(TAG, "onBind() called; stopping service");
            stopForeground(true);
            this.configChanging = false;
        } catch (Exception e) {
            Log.e(TAG, "Error in onBind(): " + e.toString(), e);
        }
        return this.binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // super runs first so the platform's own handling is not skipped if the block below
        // throws.
        super.onConfigurationChanged(newConfig);
        try {
            Log.i(TAG, "Configuration changed");
            this.configChanging = true;
        } catch (Exception e) {
            Log.e(TAG, "Error in onConfigurationChanged(): " + e.toString(), e);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        // fusedLocationClient must be assigned before getLastLocation(), which uses it. If any
        // step throws, the later fields stay null and the error is only logged.
        try {
            Log.i(TAG, "Service created");
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // Every result goes through LocationCache and then to onNewLocation, so
            // location-driven work happens in this callback.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    try {
                        // The raw result goes into the cache first. The cached value is then
                        // passed on, so onNewLocation sees the same value other readers get.
                        LocationCache.updateLocation(locationResult.getLastLocation());
                        onNewLocation(LocationCache.getLastLocation());
                    } catch (Exception e) {
                        Log.e(TAG, "Error in onLocationResult(): " + e.toString(), e);
                    }
                }
            };

            createLocationRequest();
            getLastLocation();

            // A background thread for the handler; onDestroy quits its looper.
            HandlerThread handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Android O requires a Notification Channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "Creating notification channel");
                CharSequence name = getString(R.string.app_name);
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onCreate(): " + e.toString(), e);
        }
    }

    @Override
    public void onDestroy() {
        // handler is null if onCreate failed before creating it. Pending callbacks are removed
        // first, so quitSafely has little left to deliver.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quitSafely();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        // Called when a client binds again after onUnbind returned true; it undoes the foreground
        // state just as onBind does.
        try {
            Log.i(TAG, "onRebind() called; stopping service");
            stopForeground(true);
            this.configChanging = false;
        } catch (Exception e) {
            Log.e(TAG, "Error in onRebind(): " + e.toString(), e);
        }
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent makes getBooleanExtra throw; the catch logs it and the method still
        // returns START_NOT_STICKY.
        try {
            Log.i(TAG, "Service started");
            boolean startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);
            if (startedFromNotification) {
                exitService(intent);
                return START_NOT_STICKY;
            }
            // The stored route JSON is parsed with Moshi into AbstractBase and passed to z_2.a. A
            // parse failure skips the reset of pending below.
            String routeData = PreferenceStore.getString(this, "route_data");

            AbstractBase routeInfo = new Moshi.Builder().build().adapter(AbstractBase.class).fromJson(routeData);
            z_2.a(routeInfo);

            this.pending = null;
        } catch (Exception e) {
            Log.e(TAG, "Error in onStartCommand(): " + e.toString(), e);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless there are
        // pending start intents.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Example: no configuration change, requesting=true and drive-now=true gives a foreground
        // start, a toast, and immediate processing of any cached location. If any of the three
        // fails, only a log line lists the three values.
        try {
            Log.i(TAG, "Last client unbound from service");
            boolean configChanging = this.configChanging;
            boolean requestingUpdates = PreferenceStore.getBoolean(this, KEY_REQUESTING_LOCATION_UPDATES);
            boolean driveNowUpdates = PreferenceStore.getBoolean(this, KEY_DRIVE_NOW_UPDATES);
            boolean startService = !configChanging
                    && requestingUpdates
                    && driveNowUpdates;
            if (startService) {
                Log.d(TAG, "Starting foreground service");
                Notification notification = buildNotification(
                        getText(R.string.drivenownotification1).toString(),
                        getText(R.string.drivenownotification2).toString());
                startForeground(NOTIFICATION_ID, notification);
                Toast.makeText(this, getString(R.string.drivenownotification1), Toast.LENGTH_LONG).show();

                FloatPair location = LocationCache.getLastLocation();
                if (location != null) {
                    onNewLocation(location);
                }
            } else {
                Log.d(TAG, "Not starting foreground service; configuration check failed: " +
                        !configChanging + ", " +
                        requestingUpdates + ", " +
                        driveNowUpdates);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onUnbind(): " + e.toString(), e);
        }
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }
}
