/*
 * Tests location tracking against an AppHost server, with each test setting things up in the same
 * order. It signs in, grants the permissions, turns tracking on in the settings, clocks in,
 * switches the tracking mode with "TEST" and settles the screen so the service is running. The
 * first test feeds simulated GPS fixes and waits until the server's store has them, then checks
 * the GPX track. The second delivers an activity transition and reads the tracking notification's
 * title.
 */
package com.ixsatra.app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.Screens;
import com.ixsatra.app.data.db.stores.FaDataStores;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** Location tracking: while the worker is clocked in, each position goes to the server and into the GPX track. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void aClockedInWorkersPositionIsSentToTheServer() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity screen = host.signedIn();
            // Fine location must be granted before tracking starts.
            shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            ShadowLocationManager locations = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
            // The GPS provider must be enabled, or the simulated fixes would not reach listeners.
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            FAApplication.getSettings().setLocationTracking(true);

            FaDataStores.getInstance().timeEntryStore.clockIn("clockin");
            LocationTrackingService.updateTrackingMode("TEST");
            // Lets the service start and register for locations before the first fix is sent.
            host.settle(screen);

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(41.65);
            fix.setLongitude(-0.88);
            fix.setTime(System.currentTimeMillis());
            locations.simulateLocation(fix);
            // Polls until the server has a location, since the upload runs asynchronously.
            Screens.until(() -> host.server.store.locations().size() > 0);
            assertEquals(1, host.server.store.locations().size());
            // The stored location's text must contain the latitude sent.
            assertTrue(host.server.store.locations().get(0).toString().contains("41.65"));
            // the next fix, once the relaxed mode's five minutes are past; both are kept for the GPX track
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(6));
            fix.setLatitude(41.66);
            // Moves the fix's time forward by 6 × 60,000 ms = 360,000 ms, matching the six minutes
            // the clock was advanced.
            fix.setTime(fix.getTime() + 6 * 60_000);
            // Taken after the clock advance, so this fix's elapsed time is six minutes later than
            // the first.
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            locations.simulateLocation(fix);
            Screens.until(() -> host.server.store.locations().size() > 1);
            String gpx = TrackingUtils.getGpxTrack();
            // Splitting on "<trkpt " gives one more piece than there are points, so 3 pieces − 1 =
            // 2 points.
            assertEquals(2, gpx.split("<trkpt ").length - 1);
            // The first point keeps its coordinates written as they were set.
            assertTrue(gpx.contains("<trkpt lat=\"41.65\" lon=\"-0.88\">"));
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void startingToDriveSwitchesTrackingToIntensive() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity screen = host.signedIn();
            // Activity recognition is granted along with location, so transitions can be
            // delivered.
            shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
            FAApplication.getSettings().setLocationTracking(true);
            FaDataStores.getInstance().timeEntryStore.clockIn("clockin");
            LocationTrackingService.updateTrackingMode("TEST");
            host.settle(screen);
            // Tracking starts in relaxed mode before any transition arrives.
            assertEquals(host.app.getString(R.string.location_tracking_relaxed), trackingStatus(host));

            // Delivers an "entered a vehicle" transition with an elapsed time of 0.
            ActivityRecognitionClient.onTransitions(host.app, new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE,
                    ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0));
            // Lets the mode change reach the notification.
            host.settle(screen);

            assertEquals(host.app.getString(R.string.location_tracking_intensive), trackingStatus(host));
        } finally {
            host.server.stop();
        }
    }

    /**
     * Reads the title of the notification with id 102, which shows the current tracking mode.
     */
    private static String trackingStatus(AppHost host) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.title" is the key Notification uses for its title. String.valueOf turns a
        // missing title into "null" rather than throwing.
        return String.valueOf(shadowOf(manager).getNotification(102).extras.getCharSequence("android.title"));
    }
}
