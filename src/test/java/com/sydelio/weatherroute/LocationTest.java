/*
 * Checks the location path: a GPS fix reaches LocationCache as "lat,lon", is pushed to the page
 * through notifyLocation and is returned by jsGetCurrentLocation. Without permission the answer is
 * empty text.
 */
package com.sydelio.weatherroute;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;

public class LocationTest extends HostedApp {

    @Test
    public void updatesReachTheCacheAndThePage() throws Exception {
        launch(true);
        ready();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.75);
        fix.setLongitude(-1.5);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        assertEquals("53.75,-1.5", LocationCache.getLocationString());
        // The location push must be the last one recorded.
        assertTrue(pushes().get(pushes().size() - 1).contains("notifyLocation('53.75,-1.5')"));
        String[] answer = new String[1];
        // The array carries the answer back from the bridge thread.
        bridge(page -> answer[0] = page.jsGetCurrentLocation());
        assertEquals("53.75,-1.5", answer[0]);
    }

    @Test
    public void currentLocationIsEmptyWithoutPermission() throws Exception {
        launch(false);
        // Declines the location notice before the page asks for the current location.
        latestDialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        String[] answer = new String[1];
        bridge(page -> answer[0] = page.jsGetCurrentLocation());
        assertEquals("", answer[0]);
    }
}
