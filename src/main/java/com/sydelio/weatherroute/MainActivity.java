/*
 * Hosts a web app loaded from local files in a WebView and connects it to native features through
 * a NativeMobileInterface exposed to JavaScript. onCreate sets the layout, onStart binds
 * DriveNowService, and the first onResume builds the ad, billing and asset helpers. It then either
 * loads the web view at once when location is already granted, or waits for the prominent notice
 * or the permission result to load it. When the page reports readiness, onWebReady swaps out the
 * loading screen and pushes IAP products, and most later calls into the page are guarded by a
 * non-null interface that reports isWebReady. Hands-free state is shared with the service through
 * the preferences "drive_now_updates" and "route_data", and callbacks from other threads reach the
 * UI thread through runOnUiThread.
 */
package com.sydelio.weatherroute;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import util.ActivityCallbacks;
import util.DeviceInfo;

public class MainActivity extends AppCompatActivity implements ActivityCallbacks
{
    //region Constants
    private static final String TAG                     = "MainActivity";

    /**
     * Only fine location is requested, through requestLocationPermission.
     */
    private static final String[] LOCATION_PERMISSIONS  = { Manifest.permission.ACCESS_FINE_LOCATION };
    /**
     * Requested separately from location but with the same request code, so
     * onRequestPermissionsResult tells the two results apart by permission name, not by code.
     */
    private static final String[] NOTIFICATION_PERMISSIONS  = { Manifest.permission.POST_NOTIFICATIONS };
    /**
     * Static, so every instance shares it; it wraps the onCreate setup and both finish() calls
     * (exit receiver and crash dialog).
     */
    private static final Object ACTIVITY_LOCK           = new Object();
    //endregion

    //region Fields - UI and Core Components
    private boolean webViewLoaded           = false;
    /**
     * Stays null if getInstance throws in onCreate; logEvent uses it without a check.
     */
    private FirebaseAnalytics analytics     = null;
    /**
     * The value at the moment setupWebView runs is handed to the NativeMobileInterface
     * constructor; later grants only update this field and the preference.
     */
    private boolean locationGranted         = false;
    /**
     * Recorded and persisted by onRequestPermissionsResult; nothing else in this class reads it.
     */
    private boolean notificationsGranted    = false;
    //endregion

    //region Fields - Network and Services
    private boolean networkAvailable        = true;
    /**
     * Rebuilt on every onResume and dropped again in onPause, onStop and onDestroy, so it listens
     * only while the activity is in the foreground.
     */
    private ConnectivityMonitor networkMonitor;
    /**
     * Null until the first onResume, and null again once removeAds runs after a purchase; every
     * user checks for null.
     */
    private AdViewHelper adController;
    /**
     * Created once on the first onResume; notifyIapProducts and startIapPurchase return early
     * while it is null.
     */
    private IapHelper billingManager;
    /**
     * Null until setupWebView runs; callers check both for null and isWebReady before sending
     * anything to the page.
     */
    private NativeMobileInterface nativeInterface;
    //endregion

    //region Fields - State Management
    private String routeData               = null;
    /**
     * Starts at 604 and is replaced by the value from AssetUpdater.prepareAssets on the first
     * resume; it goes to the web interface and into feedback messages.
     */
    private int buildNumber                 = 604;
    /**
     * -1 until the asset updater reports a version through getCurrentVersion or
     * onStagingVersionChanged.
     */
    private int stagingVersion              = -1;
    /**
     * Registered with LocalBroadcastManager in each onResume and unregistered in onDestroy.
     */
    private ExitReceiver exitReceiver;
    /**
     * Set only by driveNowConnection; null until the bind completes, so every user checks it
     * first.
     */
    private DriveNowService driveNowService = null;
    /**
     * Set from the bindService result in onStart and cleared in onStop, so onStop unbinds only a
     * connection that was requested.
     */
    private boolean serviceBound            = false;
    /**
     * Makes the one-time helper setup and permission flow in onResume run on the first resume
     * only.
     */
    private boolean firstResume              = true;
    /**
     * Set by markFirstRunCompleted; read when the first onResume builds AdViewHelper.
     */
    private boolean firstRunCompleted        = false;
    //endregion

    private AssetUpdater assetUpdater;

    //region Service Connection
    private final ServiceConnection driveNowConnection = new ServiceConnection()
    {
        // Called by the system once bindService from onStart succeeds.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast works only while the service returns its LocalBinder, which holds for a
            // local, same-process binding.
            DriveNowService.LocalBinder binder = (DriveNowService.LocalBinder)service;
            driveNowService = binder.getService();
            serviceBound = true;
        }

        // Called when the service's process ends unexpectedly, not on an ordinary unbind; the
        // reference is dropped so callers see null.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            driveNowService = null;
            serviceBound = false;
        }
    };
    //endregion

    //region Lifecycle Methods
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Shares ACTIVITY_LOCK with the finish() calls, so a finish requested from elsewhere
        // cannot interleave with this setup.
        synchronized (ACTIVITY_LOCK)
        {
            // Has to come before applyStatusBarColor, which looks up views from this layout.
            setContentView(R.layout.activity_main);
            applyStatusBarColor();
            // A failure here is only logged; the activity keeps running with analytics left null.
            try { analytics = FirebaseAnalytics.getInstance(this); }
            catch (Exception exception) { Log.e(TAG, "onCreate() error: " + exception.toString(), exception); }
            try { exitReceiver = new ExitReceiver(this); }
            catch (Exception exception) { Log.e(TAG, "onCreate() error: " + exception.toString(), exception); }
        }
    }

    /**
     * On API 35 and above, shows a status bar background view colored for night or day mode.
     * Exceptions are logged, not rethrown.
     */
    private void applyStatusBarColor()
    {
        try
        {
            // Below API 35 the view keeps its layout visibility and no color is applied.
            if (Build.VERSION.SDK_INT < 35) return;

            // Masks uiMode down to its night bits; for example, a night-mode configuration gives
            // UI_MODE_NIGHT_YES, so status_bar_night is picked below.
            final boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

            View statusBg = findViewById(R.id.view_status_bar);
            statusBg.setVisibility(View.VISIBLE);

            if (night)
                statusBg.setBackgroundColor(getResources().getColor(R.color.status_bar_night));
            else
                statusBg.setBackgroundColor(getResources().getColor(R.color.status_bar));

            Log.d(TAG, "setStatusBarBackground() made view visible");
        }
        catch (Exception exception) { Log.e(TAG, "setStatusBarBackground() error: " + exception.toString(), exception); }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // bindService returns whether the bind was requested; BIND_AUTO_CREATE starts the service
        // if needed. driveNowService stays null until onServiceConnected runs.
        serviceBound = bindService(new Intent(this, DriveNowService.class), driveNowConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            // A new monitor on each resume, since onPause throws the previous one away.
            networkMonitor = new ConnectivityMonitor(this);
            networkMonitor.startListening();
            // Pushes the current state at once; onNetworkStateChanged reacts only to changes
            // against networkAvailable.
            onNetworkStateChanged(networkMonitor.isConnected());

            // Listens for the service broadcast that can ask this activity to close; unregistered
            // only in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver, new IntentFilter(DriveNowService.ACTION_BROADCAST));

            // On later resumes the page is ready and is told about the return to foreground and
            // given the cached location.
            if (nativeInterface != null && nativeInterface.isWebReady())
            {
                nativeInterface.notifyAppToForeground();
                nativeInterface.notifyLocation(LocationCache.getLocationString());
            }

            // Later resumes only restart the manifest fetch; the asset updater is rebuilt if it is
            // missing.
            if (!firstResume)
            {
                if (assetUpdater == null) assetUpdater = new AssetUpdater(this);
                assetUpdater.startManifestFetch();

                return;
            }

            firstResume = false;
            // firstRunCompleted may already be true if markFirstRunCompleted ran before this
            // point.
            adController = new AdViewHelper(this, R.id.view_ad, firstRunCompleted);

            billingManager = new IapHelper(this);
            billingManager.connectAndLoadProducts();

            assetUpdater = new AssetUpdater(this);
            // prepareAssets runs before any web view setup, so loadWebPage reads the files it
            // prepared under the files directory.
            buildNumber = assetUpdater.prepareAssets();
            stagingVersion = assetUpdater.getCurrentVersion();
            assetUpdater.startManifestFetch();

            // When location is already granted, the web view loads right away and no permission
            // result is awaited.
            if (!lacksLocationPermission())
            {
                locationGranted = true;
                PreferenceStore.putBoolean(this, "requesting_location_updates", true);
                webViewLoaded = true;
                setupWebView();
            }

            // Until the notice preference is set, the dialog is shown first and its buttons decide
            // what happens next; otherwise location is requested directly, which does nothing if
            // already granted.
            if (!PreferenceStore.getBoolean(this, "prominent_notice_background_location"))
            {
                Log.i(TAG, "Showing prominent notice");
                runOnUiThread(this::showProminentDialog);
            }
            else requestLocationPermission();
        }
        catch (Exception exception)
        {
            // Any failure in resume setup shows the crash dialog with the stack trace.
            Log.e(TAG, "onResume() error: " + exception.toString(), exception);
            showCrashDialog(stackTraceToString(exception));
        }
    }

    @Override
    protected void onPause()
    {
        // Tells the page before the activity leaves the foreground; skipped while the page is not
        // ready.
        if (nativeInterface != null && nativeInterface.isWebReady())
            nativeInterface.notifyAppToBackground();

        // While hands-free is on, the service is asked for location updates so tracking continues
        // in the background; resumeDriveNow removes them again.
        if (driveNowService != null && PreferenceStore.getBoolean(this, "drive_now_updates"))
            driveNowService.requestLocationUpdates();

        if (networkMonitor != null)
        {
            // Stops callbacks so no network change reaches this activity while paused; onResume
            // creates a new monitor.
            networkMonitor.stopListening();
            networkMonitor = null;
        }

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // Only unbind while bound, since unbinding an unbound connection throws.
        if (serviceBound)
        {
            unbindService(driveNowConnection);
            serviceBound = false;
        }

        // Checked again here because onPause may already have cleared it.
        if (networkMonitor != null)
        {
            networkMonitor.stopListening();
            networkMonitor = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // The monitor is normally null here after onPause; this covers a destroy without that
        // step.
        if (networkMonitor != null)
        {
            networkMonitor.stopListening();
            networkMonitor = null;
        }

        // The closing notice goes to the page only while it is ready. Location is stopped
        // whenever the interface exists.
        if (nativeInterface != null && nativeInterface.isWebReady())
            nativeInterface.notifyAppClosing();

        if (nativeInterface != null)
            nativeInterface.disableLocation();

        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);

        super.onDestroy();
    }
    //endregion

    //region Configuration & Layout
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        // Reports orientation changes to the page; the interface is not checked for readiness
        // here.
        super.onConfigurationChanged(configuration);

        // On rotate?
        if (null != nativeInterface)
        {
            // Any orientation other than landscape, including undefined, is reported as portrait.
            if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation)
            {
                Log.d(TAG, "Landscape orientation");

                nativeInterface.notifyOrientation(true);
            }
            else
            {
                Log.d(TAG, "Portrait orientation");

                nativeInterface.notifyOrientation(false);
            }
        }
    }

    /**
     * Configures the web view, creates the JavaScript bridge and loads the local page. Callers set
     * webViewLoaded first so it runs only once.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView()
    {
        // The web view comes from the layout set in onCreate.
        WebView webView = findViewById(R.id.view_web);

        WebSettings settings = webView.getSettings();
        // JavaScript is required because the page talks to native code through the NativeMobile
        // interface.
        settings.setJavaScriptEnabled(true);
        // File URLs may not reach other origins, while file access itself stays allowed below.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);    // Needed to hook up createWebViewClient
        settings.setAllowFileAccess(true);

        // buildNumber must already hold the value from prepareAssets, which the first onResume
        // sets before calling here.
        nativeInterface = new NativeMobileInterface(this, webView, locationGranted, buildNumber);

        // Location is started before the interface is exposed to JavaScript under the name
        // NativeMobile.
        nativeInterface.enableLocation();
        webView.addJavascriptInterface(nativeInterface, "NativeMobile");
        // Takes focus so the page receives key and input events from the start.
        webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP | View.FOCUS_FORWARD | View.FOCUS_BACKWARD);
        // Returns focus to the web view on touch.
        webView.setOnTouchListener(createTouchFocusListener());
        webView.setWebChromeClient(createChromeClient());
        // Clears cached resources so the page reads its current files.
        webView.clearCache(true);

        // Loads only if the page is not ready yet.
        loadWebPage();
    }

    /**
     * On a down or up touch, requests focus for the view if it lacks it. Returns false, so the web
     * view still handles the touch itself.
     */
    private View.OnTouchListener createTouchFocusListener()
    {
        return new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                final int action = event.getAction();

                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                    {
                        if (!view.hasFocus()) view.requestFocus();
                    }
                }
                return false;
            }
        };
    }

    /**
     * Sends page console output to the log and gives popup windows their own web view.
     */
    private WebChromeClient createChromeClient()
    {
        return new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm)
            {
                // Returning true marks the message as handled.
                Log.d("WebView", cm.message());
                return true;
            }

            // Creates a child web view, attaches it to the requesting view and passes it back
            // through the transport message.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                // Hand a new web view to the requested window
                WebView newWindowWebView = new WebView(MainActivity.this);
                // The message object carries the WebViewTransport that the new window is delivered
                // through.
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                view.addView(newWindowWebView);
                transport.setWebView(newWindowWebView);
                // Sending the message finishes the handoff; the transport must hold the new web
                // view first.
                resultMsg.sendToTarget();

                // Only popup windows get this client; the main web view keeps the default one.
                newWindowWebView.setWebViewClient(createWebViewClient());
                return true;
            }
        };
    }

    /**
     * Builds the client used by popup windows: it logs each request and sends every navigation to
     * an outside app instead of loading it.
     */
    private WebViewClient createWebViewClient()
    {
        return new WebViewClient()
        {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {
                // Every resource request is logged and then handled normally by the superclass.
                Log.d("WebRequest", url);

                // Logs an error when a request targets the local development path; the request
                // itself is not blocked.
                if (url.contains("localhost:8000/temp/")) Log.e("WebRequest", "*** ATTEMPTING TO USE LOCAL RESOURCES! Recompile to use remote.");

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Hands the URL to any app that handles ACTION_VIEW for it.
                try
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                catch (android.content.ActivityNotFoundException anfe)
                {
                    // if market url fails to load, try with https instead
                    if (url.startsWith("market://"))
                    {
                        String newUrl = url.replace("market://", "https://");
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(newUrl));
                        startActivity(i);
                    }
                }

                // Always true, so the popup web view never loads the URL itself, even when no app
                // could open it.
                return true;
            }
        };
    }

    /**
     * Loads index.html from the release folder under the files directory, unless the page already
     * reports it is ready.
     */
    private void loadWebPage()
    {
        Log.i(TAG, "Loading web view");

        if (nativeInterface != null && nativeInterface.isWebReady()) Log.i(TAG, "Web view already loaded");
        else ((WebView)findViewById(R.id.view_web)).loadUrl("file://" + getFilesDir() + "/release/index.html");
    }

    /**
     * Switches from the loading screen to the web content once, then pushes IAP products and
     * refreshes network state.
     */
    private void hideLoadingScreen()
    {
        try
        {
            // Child 0 is the loading screen, so any index above 0 means the switch already
            // happened.
            ViewSwitcher vs = findViewById(R.id.view_switcher);

            // Already loaded?
            if (vs.getDisplayedChild() > 0) return;

            vs.setInAnimation(MainActivity.this, R.anim.slide_in_bottom);
            vs.setOutAnimation(MainActivity.this, R.anim.slide_out_top);
            // Slides to the next child with the animations just set.
            vs.showNext();

            try
            {
                // Posted to the UI thread, so the products are sent after this method returns.
                postIapProducts();

                // Rechecks connectivity now that the content is showing; the monitor is null while
                // paused.
                if (networkMonitor != null) onNetworkStateChanged(networkMonitor.isConnected());
            }
            catch (Exception exception)
            {
                Log.e(TAG, exception.toString(), exception);

                // Failures after the switch only get the error dialog, while a failure in the
                // switch itself gets the crash dialog below.
                showErrorDialog(stackTraceToString(exception));
            }
        }
        catch (Exception exception)
        {
            Log.e(TAG, exception.toString(), exception);
            showCrashDialog(stackTraceToString(exception));
        }
    }
    //endregion

    //region Receiver
    //
    // Receives the exit broadcast of the drive now service
    //
    private class ExitReceiver extends BroadcastReceiver
    {
        /**
         * Kept so the receiver can finish the exact instance that created it.
         */
        private final MainActivity activity;

        public ExitReceiver(MainActivity activity) { this.activity = activity; }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts without the exit extra are ignored; missing defaults to false.
            if (intent.getBooleanExtra(DriveNowService.EXTRA_EXIT_ACTIVITY, false))
            {
                // Clears the hands-free preferences and notifications before the activity closes.
                stopHandsFree();

                // Same lock as onCreate and the crash dialog's finish.
                synchronized (ACTIVITY_LOCK) { activity.finish(); }
            }
        }
    }
    //endregion

    //region Messages and Dialogs
    void updateNativeState()
    {
        // Gathers night mode and orientation, pushes them with layout metrics, products and
        // location to the page, then tries to resume hands-free.
        final boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        final int orientation = getResources().getConfiguration().orientation;

        if (null != nativeInterface)
        {
            // Does its own readiness check, so it sends nothing while the page is not ready.
            sendLayoutMetrics();

            nativeInterface.notifyOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE);
            nativeInterface.notifyDarkMode(night);
            // billingManager is used without a null check here, unlike notifyIapProducts.
            nativeInterface.notifyIapProducts(billingManager.getAvailableProducts());

            // The cached location goes through updateLocation, which drops empty strings and needs
            // a ready page.
            updateLocation(LocationCache.getLocationString());
        }

        // Runs even without an interface; resumeDriveNow checks for the interface and the service
        // itself.
        resumeDriveNow();
    }

    /**
     * Stores the version and forwards it to the page when the interface exists; reached through
     * onStagingVersionChanged on the UI thread.
     */
    private void setStagingVersion(int version)
    {
        stagingVersion = version;

        if (null != nativeInterface) nativeInterface.notifyStagingVersion(version);
    }

    int getStagingVersion()
    {
        return stagingVersion;
    }

    /**
     * May be called off the UI thread, so hiding the loading screen is posted.
     */
    public void onWebReady()
    {
        runOnUiThread(this::hideLoadingScreen);
    }

    /**
     * With no interface, or a ready page that is not navigating, the default back action runs. A
     * ready, navigating page is asked to pop its own stack instead. With an interface whose page
     * is not ready, the press is ignored.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            if (nativeInterface == null) super.onBackPressed();
            else if (nativeInterface.isWebReady() && !nativeInterface.isNavigating()) super.onBackPressed();
            else if (nativeInterface.isWebReady()) nativeInterface.notifyPopNavigationStack();
        }
        catch (Exception exception)
        {
            Log.e(TAG, "onBackPressed() error: " + exception.toString(), exception);
            showCrashDialog(stackTraceToString(exception));
        }
    }

    @Override
    public String stackTraceToString(Exception throwable)
    {
        // Prints the full trace into a string buffer so dialogs and feedback mail can carry it.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);

        return sw.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try
        {
            // An empty result, such as a cancelled request, returns early, so the web view is not
            // loaded here in that case.
            if (grantResults.length < 1 || permissions.length < 1 || grantResults.length != permissions.length) return;

            // Both location and notification requests use code 123, so each entry is matched by
            // permission name.
            for (int i = 0; i < grantResults.length; i++)
            {
                // Location?
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    locationGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    Log.i(TAG, "Location access granted: " + locationGranted);

                    // The preference follows the latest result, so a denial sets it back to false.
                    PreferenceStore.putBoolean(this, "requesting_location_updates", locationGranted);
                }

                else if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS))
                {
                    notificationsGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    Log.i(TAG, "Notifications granted: " + notificationsGranted);

                    PreferenceStore.putBoolean(this, "requesting_notifications", notificationsGranted);
                }
            }

            // Load the web view on the first result
            if (!webViewLoaded)
            {
                webViewLoaded = true;
                setupWebView();
            }
        }
        catch (Exception exception)
        {
            Log.e(TAG, "onRequestPermissionsResult() error: " + exception.toString(), exception);
            showCrashDialog(stackTraceToString(exception));
        }
    }

    /**
     * Forwards a location string to the page once it is ready.
     */
    @Override
    public void updateLocation(String location)
    {
        // Null and empty strings are dropped so the page never receives a blank location.
        if (location == null || location.equals("")) return;

        if (nativeInterface != null && nativeInterface.isWebReady()) nativeInterface.notifyLocation(location);
    }

    //endregion

    //region Helper Methods
    private boolean lacksLocationPermission() { return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED; }

    /**
     * Reports model, OS version and usable screen size to a ready page.
     */
    void sendLayoutMetrics()
    {
        if (null != nativeInterface && nativeInterface.isWebReady())
        {
            String model = DeviceInfo.getModel();
            String osVersion = DeviceInfo.getOsVersion();

            Point screen = DeviceInfo.getScreenSize(this);

            Resources resources = getResources();
            // Looks up the system's navigation and status bar heights by resource name.
            int navbarSize = resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
            int statusBarSize = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
            Log.i(TAG, "Nav bar size: " + navbarSize);
            Log.i(TAG, "Status bar size: " + statusBarSize);

            // Screen height less the nav bar, plus 45 px
            int appHeight = screen.y - navbarSize + 45;

            // Passed as app height, then width; for example a 1080x2400 screen with a 126 px nav
            // bar gives 2400 - 126 + 45 = 2319 and 1080.
            nativeInterface.notifyDeviceInfo(model, osVersion, appHeight, screen.x);
        }
    }

    private void showProminentNotice()
    {
        showProminentDialog();
    }

    /**
     * Called from onHandsFreeActivated once the notice has been seen; the notification request
     * runs right after the location request.
     */
    private void requestDriveNowPermissions()
    {
        requestLocationPermission();
        requestNotificationPermission();
    }

    /**
     * Shows the background location notice; it cannot be cancelled, so the user must accept or
     * decline.
     */
    void showProminentDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.prominent_notice_message_screen) + "\n\n" + getString(R.string.prominent_notice_message_how) + "\n\n" + getString(R.string.prominent_notice_message_end));
        AlertDialog alert = builder.create();

        MainActivity activity = this;
        // Accepting records that the notice was seen and accepted, then asks for location; the web
        // view loads when that result arrives in onRequestPermissionsResult.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.prominent_notice_accept), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Log.i(TAG, "Prominent notice accepted");

                dialog.dismiss();
                // With this flag set, onResume and onHandsFreeActivated skip the notice next time.
                PreferenceStore.putBoolean(activity, "prominent_notice_background_location", true);
                PreferenceStore.putBoolean(activity, "prominent_notice_background_location_accept", true);

                requestLocationPermission();
            }
        });

        // Declining still marks the notice as seen, so it is not shown again.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.prominent_notice_decline), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Remember that the dialog was seen
                Log.i(TAG, "Prominent notice denied");

                dialog.dismiss();
                PreferenceStore.putBoolean(activity, "prominent_notice_background_location", true);
                PreferenceStore.putBoolean(activity, "prominent_notice_background_location_accept", false);

                // Declining requests no permission, so the web view is loaded here instead of
                // waiting for a result.
                if (!webViewLoaded)
                {
                    webViewLoaded = true;
                    setupWebView();
                }
            }
        });

        // Avoids showing a dialog on an activity that is closing.
        if (!isFinishing()) alert.show();
    }

    /**
     * Requests fine location only when it is not granted; when it is, no dialog appears and
     * onRequestPermissionsResult is not called.
     */
    void requestLocationPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Log.i(TAG, "Location permissions not granted; requesting from user");

            // Request code 123 is shared with the notification request.
            ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, 123);
        }
    }

    /**
     * Same pattern as the location request, and the result comes back through the same callback
     * and code.
     */
    void requestNotificationPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        {
            Log.i(TAG, "Notification permissions not granted; requesting from user");

            ActivityCompat.requestPermissions(this, NOTIFICATION_PERMISSIONS, 123);
        }
    }

    /**
     * Restores a hands-free session on a ready page with a bound service, or clears the stored
     * route when hands-free is off.
     */
    void resumeDriveNow()
    {
        try
        {
            if (null != nativeInterface && nativeInterface.isWebReady() && driveNowService != null)
            {
                boolean driveNowActive = PreferenceStore.getBoolean(this, "drive_now_updates");

                // Background updates requested in onPause are removed, since the activity is in
                // the foreground again.
                driveNowService.removeLocationUpdates();

                // When hands-free is off, the stored route is cleared both in preferences and in
                // memory.
                if (!driveNowActive)
                {
                    PreferenceStore.putString(this, "route_data", null);

                    routeData = null;

                    return;
                }

                // Asks again for the permissions hands-free needs; each request is skipped if
                // already granted.
                requestLocationPermission();
                requestNotificationPermission();

                // The route saved by onHandsFreeActivated is passed back to the page so it can
                // resume.
                routeData = PreferenceStore.getString(this, "route_data");

                nativeInterface.notifyCurrentLocation();
                nativeInterface.notifyResumeDriveNow(routeData);

                return;
            }
        }
        catch (Exception exception) { Log.e(TAG, "notifyResumeDriveNow() error: " + exception.toString(), exception); }
    }
    //endregion

    //region Ad Methods
    void notifyAdClick(String id)
    {
        // Forwards an ad click id to a ready page; errors are only logged.
        try
        {
            if (null != nativeInterface && nativeInterface.isWebReady()) nativeInterface.notifyClickAd(id);
        }
        catch (Exception exception) { Log.e(TAG, "notifyClickAd() error: " + exception.toString(), exception); }
    }

    // Called after a purchase to remove the banner ad
    private void removeAds()
    {
        try
        {
            // After the first successful call adController is null, so repeated purchase callbacks
            // do nothing here.
            if (adController == null) return;

            Log.d(TAG, "Removing ads");

            AdView adView = findViewById(R.id.view_ad);
            // Removes the banner view from its parent so its space is freed in the layout.
            if (adView != null && adView.getParent() != null) ((ViewGroup)adView.getParent()).removeView(adView);

            // The banner is destroyed, and the controller dropped, so later success callbacks exit
            // at the check above.
            adController.destroyBanner();
            adController = null;

            // Below API 35 no bottom spacer is shown.
            if (Build.VERSION.SDK_INT < 35) return;

            Log.d(TAG, "Showing bottom spacer");

            final boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // The spacer gets the same night or day color as the status bar view in
            // applyStatusBarColor.
            View navbarBg = findViewById(R.id.view_navbar_background);          // Need a different colored bar at the bottom for the spacing
            navbarBg.setVisibility(View.VISIBLE);

            if (night) navbarBg.setBackgroundColor(getResources().getColor(R.color.status_bar_night));
            else navbarBg.setBackgroundColor(getResources().getColor(R.color.status_bar));
        }
        catch (Exception exception) { Log.e(TAG, "removeAds() error: " + exception.toString(), exception); }
    }
    //endregion

    //region Share Methods
    void postShareText(String string)
    {
        // Callers may be off the UI thread, so the share sheet is started through runOnUiThread.
        runOnUiThread(() -> shareText(string));
    }

    private void shareText(String string)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, string);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_TITLE, this.getString(R.string.share_title));

        // A chooser with no title lets the user pick the app that receives the text.
        startActivity(Intent.createChooser(sendIntent, null));
    }
    //endregion

    //region Dialogs
    @Override
    public void showErrorDialog(String stackTrace)
    {
        // Shows a non-cancellable error dialog whose report button mails the stack trace through
        // sendFeedback.
        String title = getString(R.string.app_name) + " " + getString(R.string.error);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(getString(R.string.error_message1) + "\n\n" + getString(R.string.error_message2))
                .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        AlertDialog alert = builder.create();

        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.error_report), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                // The trace follows the feedback title and a blank line in the mail body.
                sendFeedback(getString(R.string.feedback_title) + ":\n\n" + stackTrace);
            }
        });

        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.error_close), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        if (!isFinishing()) alert.show();
    }

    /**
     * Shows a non-cancellable crash dialog; restart relaunches the app, and close sends feedback,
     * then finishes.
     */
    void showCrashDialog(String stackTrace)
    {
        MainActivity activity = this;
        String title = getString(R.string.app_name) + " " + getString(R.string.crash);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(getString(R.string.crash_message1) + "\n\n" + getString(R.string.crash_message2))
                .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        AlertDialog alert = builder.create();

        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.crash_restart), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                // Reset the app
                PendingIntent mPendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity.getIntent()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Schedules a copy of the launching intent 1000 ms ahead, so the app starts again
                // after this process is killed.
                AlarmManager mgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                // Killing the process ends everything at once; the alarm set above is what
                // restarts the app.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        // Close opens the feedback chooser first, then finishes the activity under ACTIVITY_LOCK.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.crash_close), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                sendFeedback(getString(R.string.crash_title) + ":\n\n" + stackTrace);

                synchronized (ACTIVITY_LOCK) { activity.finish(); }
            }
        });

        if (!isFinishing()) alert.show();
    }

    /**
     * Acts only on changes: networkAvailable starts true, so a first connected report does nothing
     * and a first disconnected report shows the offline image.
     */
    void onNetworkStateChanged(boolean isConnected)
    {
        if (isConnected)
        {
            if (!this.networkAvailable)
            {
                networkAvailable = true;
                Log.i(TAG, "Network connection detected");
                findViewById(R.id.image_no_internet).setVisibility(View.INVISIBLE);

                // On reconnect the page is loaded again unless the interface reports it ready.
                loadWebPage();
            }
        }
        else if (networkAvailable )
        {
            networkAvailable = false;
            Log.i(TAG, "No network connection detected");
            findViewById(R.id.image_no_internet).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a feedback mail with app name, version string, build number, locale and the given
     * text, and opens a chooser for it.
     */
    public void sendFeedback(String stackTrace)
    {
        try
        {
            String name = this.getString(R.string.app_name);

            String versionName = Integer.toString(188);
            String title = getResources().getString(R.string.feedback_chooser_title);
            String body = name + " " + getResources().getString(R.string.feedback_description) + " (v" + versionName + ")";

            String message = name + " v6.127." + versionName + "." + buildNumber + " (" + Locale.getDefault().toString() + ", " + Locale.getDefault().getISO3Country() + ")" + "\n" + stackTrace + "\n\n";

            Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
            // The mailto selector limits the chooser to apps that handle email.
            selectorIntent.setData(Uri.parse("mailto:"));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, body);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.setSelector(selectorIntent);

            // A failure to start the chooser is only logged.
            startActivity(Intent.createChooser(sendIntent, title));
        }
        catch (Exception exception)
        {
            Log.e(TAG, "sendFeedback() error: "+ exception.toString(), exception);
        }
    }
    //endregion

    //region Search
    void onStagingVersionChanged(int version)
    {
        // Called off the UI thread; the version is stored and sent to the page on the UI thread.
        runOnUiThread(() -> setStagingVersion(version));
    }

    /**
     * Sets the flag and passes it on to an existing ad controller.
     */
    void markFirstRunCompleted() {

        firstRunCompleted = true;

        // The flag is kept even when the ad controller does not exist yet; onResume passes
        // it to AdViewHelper when the controller is built.
        if (adController != null) adController.setFirstRunCompleted();
    }

    /**
     * Ends a search: a successful one may show an interstitial, then hands-free is stopped and
     * service location updates removed.
     */
    void notifySearchEnded(boolean success)
    {
        try
        {
            // Failed searches never trigger an interstitial.
            if (adController != null && success) adController.maybeShowInterstitial();

            stopHandsFree();

            // Any exception here, including when the service is not bound, is caught and logged.
            driveNowService.removeLocationUpdates();
        }
        catch (Exception exception)
        {
            Log.e(TAG, "notifySearchEnded() error: " + exception.toString(), exception);
        }
    }
    //endregion

    //region Hands-Free
    void stopHandsFree()
    {
        // Clears the hands-free preferences read by onPause and resumeDriveNow, and removes the
        // app's notifications.
        Log.d(TAG, "Hands free stopped");

        PreferenceStore.putBoolean(this, "drive_now_updates", false);
        PreferenceStore.putString(this, "route_data", null);

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the hands-free one.
        notificationManager.cancelAll();
    }

    void handsFreeStopped() { stopHandsFree(); }

    /**
     * Stores the route in memory and preferences, then shows the notice or requests the hands-free
     * permissions.
     */
    void onHandsFreeActivated(String route)
    {
        Log.d(TAG, "Hands free activated");

        routeData = route;

        PreferenceStore.putBoolean(this, "drive_now_updates", true);
        // Persisted so resumeDriveNow can pass the route back to the page later.
        PreferenceStore.putString(this, "route_data", routeData);

        // The first activation shows the notice instead of requesting; showProminentNotice only
        // requests location after acceptance, not notifications.
        if (!PreferenceStore.getBoolean(this, "prominent_notice_background_location"))
        {
            Log.i(TAG, "Showing prominent notice");

            runOnUiThread(this::showProminentNotice);
        }
        else
        {
            Log.i(TAG, "Prominent notice already shown");

            runOnUiThread(this::requestDriveNowPermissions);
        }
    }
    //endregion

    //region Billing
    void postIapProducts()
    {
        // The product push runs on the UI thread.
        runOnUiThread(this::notifyIapProducts);
    }

    void reloadIapProducts()
    {
        postIapProducts();
    }

    /**
     * These entry points can be called off the UI thread; each posts its handler through
     * runOnUiThread.
     */
    void onPurchaseCanceled()
    {
        runOnUiThread(this::handlePurchaseCanceled);
    }

    void onPurchaseFailure(int errorCode)
    {
        runOnUiThread(() -> handlePurchaseFailure(errorCode));
    }


    void onSingleProductPurchase(com.android.billingclient.api.ProductDetails product)
    {
        runOnUiThread(() -> handleSingleProductPurchase(product));
    }

    void onPurchaseSuccess(Purchase purchase)
    {
        runOnUiThread(() -> handlePurchaseSuccess(purchase));
    }

    /**
     * Sends available products to a ready page, then replays each existing purchase as a success
     * so ads are removed and the page learns of it.
     */
    private void notifyIapProducts()
    {
        try
        {
            Log.d(TAG, "IAP products updated");

            // Returns before any work when the billing helper has not been created yet.
            if (billingManager == null) return;
            if (null != nativeInterface && nativeInterface.isWebReady()) nativeInterface.notifyIapProducts(billingManager.getAvailableProducts());

            List<Purchase> purchases = billingManager.getExistingPurchases();
            // Each replayed purchase posts its own handler; removeAds does real work only the
            // first time.
            for (Purchase purchase : purchases) onPurchaseSuccess(purchase);
        }
        catch (Exception exception) { Log.e(TAG, "notifyIAPProducts() error: " + exception.toString(), exception); }
    }

    /**
     * Ads are removed first, so they go even while the page is not ready to hear about the
     * purchase.
     */
    private void handlePurchaseSuccess(Purchase purchase)
    {
        try
        {
            removeAds();

            if (null != nativeInterface && nativeInterface.isWebReady())
                for (String product : purchase.c())
                    nativeInterface.notifyIapPurchaseSuccess(product, purchase.a(), purchase.e());
        }
        catch (Exception exception) { Log.e(TAG, "handlePurchaseSuccess() error: " + exception.toString(), exception); }
    }

    /**
     * Removes ads and tells a ready page about a single product, with null for the other two
     * values.
     */
    private void handleSingleProductPurchase(com.android.billingclient.api.ProductDetails product)
    {
        try
        {
            removeAds();

            if (null != nativeInterface && nativeInterface.isWebReady())
                nativeInterface.notifyIapPurchaseSuccess(product.c(), null, null);
        }
        catch (Exception exception) { Log.e(TAG, "handlePurchaseSuccess() error: " + exception.toString(), exception); }
    }

    void onStartPurchase(String productType)
    {
        runOnUiThread(() -> startIapPurchase(productType));
    }

    /**
     * Does nothing until the billing helper exists; exceptions are logged.
     */
    private void startIapPurchase(String productType)
    {
        try { if (billingManager != null) billingManager.purchaseProduct(productType); }
        catch (Exception exception) { Log.e(TAG, "iapStartPurchase() error: " + exception.toString(), exception); }
    }

    /**
     * Only a ready page is told about the cancel; no dialog appears.
     */
    private void handlePurchaseCanceled()
    {
        try
        {
            if (null != nativeInterface && nativeInterface.isWebReady()) nativeInterface.notifyIapPurchaseCanceled();
        }
        catch (Exception exception) { Log.e(TAG, "handlePurchaseCanceled() error: " + exception.toString(), exception); }
    }

    /**
     * Same layout as showErrorDialog but with billing wording; the report button mails the info
     * text.
     */
    void showPurchaseError(String info)
    {
        String title = getString(R.string.app_name) + " " + getString(R.string.billing_error);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(getString(R.string.billing_error_message1) + "\n\n" + getString(R.string.error_message2))
                .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        AlertDialog alert = builder.create();

        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.error_report), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                sendFeedback(getString(R.string.feedback_title) + ":\n\n" + info);
            }
        });

        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.error_close), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        if (!isFinishing()) alert.show();
    }

    /**
     * The page is told of every failure; the dialog is shown for every code except 6.
     */
    private void handlePurchaseFailure(int errorCode)
    {
        try
        {
            if (null != nativeInterface && nativeInterface.isWebReady()) nativeInterface.notifyIapPurchaseFailure();

            // Error code 6 is passed on without a dialog
            if (errorCode != 6)
                showPurchaseError(DeviceInfo.getOsVersion()+"\n"+DeviceInfo.getModel()+"\nBilling error code: "+errorCode);
        }
        catch (Exception exception) { Log.e(TAG, "handlePurchaseFailure() error: " + exception.toString(), exception); }
    }
    //endregion

    //region Analytics
    void logEvent(String event, String name)
    {
        String version = null;

        Bundle bundle = new Bundle();
        // Aliases share an event; for example "view" and "screen_view" both log screen_view with
        // screen_name and screen_class set to name.
        switch (event)
        {
            case "select_content":
            {
                version = "select_content";

                bundle.putString("content", name);
                bundle.putString("content_type", name);
            }
            break;

            case "view":
            case "screen_view":
            {
                version = "screen_view";

                bundle.putString("screen_name", name);
                bundle.putString("screen_class", name);
            }
            break;

            case "system":
            case "system_event":
            {
                version = "system_event";

                bundle.putString("content", name);
            }
            break;
        }

        // version stays null only when no case matched.
        if (version == null)
        {
            Log.e(TAG, "Unknown event: " + event);

            return;
        }

        Log.i(TAG, "Logging event: " + event + ":" + name);

        analytics.logEvent(version, bundle);
    }

    void notifyAppClosing() { }
    //endregion
}
