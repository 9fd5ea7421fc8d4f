package com.ixsatra.app.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.model.Marker;
import com.ixsatra.app.AppHost;
import com.ixsatra.app.Screens;
import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.jobs.JobOverviewActivity;
import com.ixsatra.app.jobs.JobTestData;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/** A location on the map, its marker, and directions to it in the maps app; the day's jobs as markers, a marker opening its job. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    @Test
    public void aLocationIsShownOnTheMapAndDirectionsOpenTheMapsApp() throws Exception {
        FaDataStores.getInstance().locationStore.insertModel(new Location(new JSONObject()
                .put("uuid", "loc-1").put("customer_ref", "cust-1").put("name", "Depot").put("lat", 41.65).put("lng", -0.88)));
        Intent intent = new Intent().putStringArrayListExtra(LocationMapActivity.EXTRA_LOCATIONS,
                new ArrayList<>(Collections.singletonList("loc-1")));
        LocationMapActivity screen = Robolectric.buildActivity(LocationMapActivity.class, intent).setup().get();
        LocationMapFragment map = (LocationMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // the locations load off the main thread
        Screens.until(() -> map.getGoogleMap() != null && !map.getGoogleMap().getMarkers().isEmpty());

        Marker marker = map.getGoogleMap().getMarkers().get(0);
        assertEquals(41.65, marker.getPosition().latitude, 1e-9);
        map.getGoogleMap().clickMarker(marker);
        AppHost.idle();
        screen.findViewById(R.id.schedule_button).performClick();

        Intent directions = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
        assertEquals("http://maps.google.com/maps?daddr=@41.65,-0.88", directions.getDataString());
    }

    @Test
    public void theDaysJobsAreMarkersAndAMarkerOpensItsJob() throws Exception {
        AppHost host = new AppHost();
        try {
            host.signedIn();
            Job job = JobTestData.job(41.65, -0.88);
            JobTestData.slot(job, System.currentTimeMillis() / 1000);

            JobsMapActivity map = (JobsMapActivity) host.start(IntentGeneratorKt.jobsMapIntent(host.app));
            JobsMapFragment fragment = (JobsMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            Screens.until(() -> fragment.getGoogleMap() != null && !fragment.getGoogleMap().getMarkers().isEmpty());
            Marker marker = fragment.getGoogleMap().getMarkers().get(0);
            assertEquals(41.65, marker.getPosition().latitude, 1e-9);
            fragment.getGoogleMap().clickMarker(marker);
            AppHost.idle();
            map.findViewById(R.id.action).performClick();

            assertEquals(JobOverviewActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
            assertEquals(job.getUuid(), Selected.selectedJob.getUuid());
        } finally {
            host.server.stop();
        }
    }
}
