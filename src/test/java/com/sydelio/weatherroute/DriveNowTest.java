/*
 * Tests drive-now: the page starts it with a route, which is stored, and the app asks for
 * notification permission. Once the activity pauses, DriveNowService is started, logs each
 * location fix and later shows a foreground notification whose second action stops both the
 * service and the activity. Pausing from the page clears the stored flag and route.
 */
package com.sydelio.weatherroute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class DriveNowTest extends HostedApp {

    /**
     * Sets the background-location notice flag before the page starts drive-now.
     */
    private void startDriveNow(String route) throws Exception {
        launch(true);
        ready();
        PreferenceStore.putBoolean(activity, "prominent_notice_background_location", true);
        bridge(page -> page.jsDriveNowStarted(route));
    }

    @Test
    public void serviceTakesOverInTheBackgroundAndItsStopActionEndsServiceAndActivity() throws Exception {
        startDriveNow("{\"to\":\"Leeds\"}");
        assertEquals("{\"to\":\"Leeds\"}", PreferenceStore.getString(activity, "route_data"));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Pausing the activity must start DriveNowService.
        controller.pause();
        assertEquals(DriveNowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.8);
        fix.setLongitude(-1.55);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        assertTrue(ShadowLog.getLogsForTag("DriveNowService").stream().anyMatch(log -> log.msg.equals("New location: 53.8,-1.55")));

        // After the activity stops and the service is unbound, the service's foreground
        // notification carries the drivenownotification1 title and two actions.
        controller.stop();
        service.unbind();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.drivenownotification1), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, notification.actions.length);

        // Replays the second action's saved intent into onStartCommand, as a tap would deliver it.
        Intent stop = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        service.get().onStartCommand(stop, 0, 2);
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(activity.isFinishing());
        // Stopping also clears the drive-now flag.
        assertFalse(PreferenceStore.getBoolean(activity, "drive_now_updates"));
    }

    @Test
    public void pausedFromThePageItStops() throws Exception {
        startDriveNow("{}");
        bridge(NativeMobileInterface::jsDriveNowPaused);
        assertFalse(PreferenceStore.getBoolean(activity, "drive_now_updates"));
        // Pausing from the page removes route_data as well as the flag.
        assertNull(PreferenceStore.getString(activity, "route_data"));
    }
}
