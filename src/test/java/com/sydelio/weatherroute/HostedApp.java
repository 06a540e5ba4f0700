/*
 * Base for the app tests: launches MainActivity under Robolectric with DriveNowService already
 * bound, records each URL the WebView loads, and calls NativeMobileInterface the way the page
 * does. Before each test the a_2 lists are emptied and its flow outcome reset. Pushes from the app
 * to the page are read back from the recorded URLs through pushes() and pushed().
 */
package com.sydelio.weatherroute;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.a_2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** What the tests share: the app launched under Robolectric and the page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostedApp.RecordingWebView.class)
public abstract class HostedApp {

    /** Keeps every URL the WebView is told to load: the page and each javascript: push. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per shadow, so each launch's WebView starts with an empty list.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded and then passed on, so the shadow still tracks the last loaded URL.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<DriveNowService> service;

    @Before
    public void emptyStore() {
        // a_2 keeps static lists that outlive a test, so they are emptied here and the flow
        // outcome reset to 1 with no purchases.
        app = RuntimeEnvironment.getApplication();
        a_2.catalogue.clear();
        a_2.purchases.clear();
        a_2.setFlowOutcome(1, null);
    }

    MainActivity launch(boolean locationGranted) {
        // Granted before setup so the activity sees the permission when it is created.
        if (locationGranted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Bound before the activity is built so its bindService finds the service's binder.
        service = Launch.bindDriveNowService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs whatever setup posted to the main looper.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the bridge as the page does: from another thread, then lets the main thread run. */
    void bridge(Consumer<NativeMobileInterface> call) throws Exception {
        // The object registered under "NativeMobile" is the one the page calls.
        NativeMobileInterface page = (NativeMobileInterface) shadowOf(webView()).getJavascriptInterface("NativeMobile");
        Throwable[] failure = new Throwable[1];
        // Runs the call on its own thread, off the main thread; any throwable is carried back
        // through the array and rethrown as AssertionError so the test fails.
        Thread thread = new Thread(() -> {
            try { call.accept(page); } catch (Throwable t) { failure[0] = t; }
        });
        thread.start();
        thread.join();
        if (failure[0] != null) throw new AssertionError(failure[0]);
        // Lets the main thread run what the call posted.
        idle();
    }

    void ready() throws Exception {
        bridge(NativeMobileInterface::jsWebReady);
    }

    WebView webView() {
        return activity.findViewById(R.id.view_web);
    }

    List<String> pushes() {
        return ((RecordingWebView) Shadow.extract(webView())).urls;
    }

    /**
     * Substring match over every URL recorded since launch or the last clear.
     */
    boolean pushed(String script) {
        return pushes().stream().anyMatch(url -> url.contains(script));
    }

    String pageUrl() {
        // The page is loaded from the release copy in the app's files folder.
        return "file://" + activity.getFilesDir() + "/release/index.html";
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The intent inside the chooser the app started last. */
    Intent chosen() {
        // getNextStartedActivity removes the intent it returns, so each call gives the next
        // started activity.
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
