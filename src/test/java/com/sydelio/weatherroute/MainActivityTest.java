package com.sydelio.weatherroute;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.View;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

public class MainActivityTest extends HostedApp {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void launchCopiesPackagedAssetsShowsNoticeAndLoadsPageWhenGranted() throws Exception {
        launch(true);
        assertEquals("604", read(new File(activity.getFilesDir(), "release/version.txt")));
        assertEquals("604", read(new File(activity.getFilesDir(), "staging/version.txt")));
        assertTrue(new File(activity.getFilesDir(), "release/elm.min.js").exists());
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith(activity.getString(R.string.prominent_notice_message_screen)));
        assertEquals(pageUrl(), shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void acceptingNoticeAsksForLocation() {
        launch(false);
        assertNull(shadowOf(webView()).getLastLoadedUrl());
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{FINE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(PreferenceStore.getBoolean(activity, "prominent_notice_background_location_accept"));
    }

    @Test
    public void decliningNoticeLoadsPageAndIsRemembered() {
        launch(false);
        AlertDialog notice = latestDialog();
        notice.getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(pageUrl(), shadowOf(webView()).getLastLoadedUrl());
        launch(false);
        assertEquals(notice, latestDialog());
        assertArrayEquals(new String[]{FINE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void permissionResultsAreStoredAndLoadThePageOnce() {
        launch(false);
        activity.onRequestPermissionsResult(123, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(PreferenceStore.getBoolean(activity, "requesting_location_updates"));
        assertFalse(PreferenceStore.getBoolean(activity, "requesting_notifications"));
        assertEquals(1, pushes().stream().filter(pageUrl()::equals).count());
    }

    @Test
    public void grantedLaunchKeepsItsPageWhenNoticeIsDeclinedOrNotificationsAnswered() throws Exception {
        launch(true);
        ready();
        latestDialog().getButton(BUTTON_NEGATIVE).performClick();
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(1, pushes().stream().filter(pageUrl()::equals).count());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void mismatchedPermissionResultIsIgnored() {
        launch(false);
        activity.onRequestPermissionsResult(123, new String[]{FINE, Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(PreferenceStore.getBoolean(activity, "requesting_location_updates"));
        assertNull(shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void webReadyShowsPageSendsStateAndResumesDriveNow() throws Exception {
        launch(true);
        PreferenceStore.putBoolean(activity, "drive_now_updates", true);
        PreferenceStore.putString(activity, "route_data", "leeds");
        ready();
        assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.view_switcher)).getDisplayedChild());
        for (String script : new String[]{"notifyAppVersion(188, '6.127', 604", "notifyStagingVersion(", "notifyLocale('" + Locale.getDefault(),
                "notifyLocationPermissions(true)", "notifyLocation(", "notifySetDeviceInfo({", "notifyOrientation(false)",
                "notifySetDarkMode(false)", "notifyIAPProducts('[]')", "notifyResumeDriveNow('leeds')"}) {
            assertTrue(script, pushed(script));
        }
    }

    @Test
    public void losingNetworkShowsImageAndRegainingItLoadsThePage() {
        launch(true);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        View noInternet = activity.findViewById(R.id.image_no_internet);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        pushes().clear();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.INVISIBLE, noInternet.getVisibility());
        assertEquals(List.of(pageUrl()), pushes());
        ConnectivityMonitor monitor = new ConnectivityMonitor(activity);
        monitor.startListening();
        monitor.stopListening();
        monitor.stopListening();
    }

    @Test
    public void rotationAndResizeResendLayout() throws Exception {
        launch(true);
        ready();
        pushes().clear();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertTrue(pushed("notifyOrientation(true)"));
        bridge(NativeMobileInterface::jsWindowResized);
        assertTrue(pushed("notifySetDeviceInfo({"));
    }

    @Test
    public void backPopsNavigatingPageAndFinishesAtItsRoot() throws Exception {
        launch(true);
        ready();
        bridge(page -> page.jsNavigationChanged(true));
        activity.onBackPressed();
        assertTrue(pushed("notifyPopNavigationStack()"));
        assertFalse(activity.isFinishing());
        bridge(page -> page.jsNavigationChanged(false));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFinishesWithoutPageAndIsIgnoredBeforeItIsReady() {
        launch(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        launch(true);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareFeedbackAndDirectionsStartTheirIntents() throws Exception {
        launch(true);
        ready();
        bridge(page -> page.jsShareContext("rain at 5"));
        assertEquals("rain at 5", chosen().getStringExtra(Intent.EXTRA_TEXT));
        bridge(NativeMobileInterface::jsSendFeedback);
        Intent mail = chosen();
        assertEquals("mailto:", mail.getSelector().getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Weather Route v6.127.188.604 (" + Locale.getDefault() + ", "));
        bridge(page -> page.jsLaunchDirections("geo:0,0?q=Leeds"));
        Intent directions = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("geo:0,0?q=Leeds", directions.getDataString());
    }

    @Test
    public void pageErrorOpensCrashDialogThatRestartsOrReportsAndCloses() throws Exception {
        launch(true);
        ready();
        bridge(page -> page.jsOnError("boom", "elm.min.js", 1, 2, "TypeError", "at main"));
        assertEquals("Weather Route Crash", shadowOf(latestDialog()).getTitle().toString());
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        bridge(page -> page.jsOnError("boom", "elm.min.js", 1, 2, "TypeError", "at main"));
        latestDialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).contains("Crash report:\n\nboom\nelm.min.js\n1\n2\nTypeError\nat main"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorAndBillingDialogsReportButtonsSendFeedback() {
        launch(true);
        activity.showErrorDialog("trace one");
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).contains("Error report:\n\ntrace one"));
        activity.showPurchaseError("code two");
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).contains("Error report:\n\ncode two"));
    }

    @Test
    public void eventsAreLoggedUnderTheirNamesAndAliasesAndUnknownOnesDropped() throws Exception {
        launch(true);
        ready();
        bridge(page -> page.jsSendEvent("view", "Home"));
        activity.logEvent("screen_view", "Map");
        activity.logEvent("select_content", "Route");
        activity.logEvent("system", "Start");
        activity.logEvent("system_event", "Stop");
        activity.logEvent("click", "Ad");
        List<String> events = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg.split(" ")[1]).collect(Collectors.toList());
        assertEquals(List.of("screen_view", "screen_view", "select_content", "system_event", "system_event"), events);
    }

    @Test
    public void pushedValuesAreEscaped() throws Exception {
        launch(true);
        ready();
        bridge(page -> page.notifyResumeDriveNow("a'b\"c<d\\"));
        assertTrue(pushed("notifyResumeDriveNow('a\\u0027b\\\"c\\u003cd\\\\')"));
    }
}
