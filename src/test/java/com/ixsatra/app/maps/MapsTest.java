/*
 * Drives the map screens under Robolectric and checks markers, the directions intent and the
 * screens a marker or list entry opens. The first test builds LocationMapActivity straight from a
 * stored location. The others sign in through an AppHost, store a Dock 4 job with a slot starting
 * now, and open the jobs map through jobsMapIntent. Markers appear asynchronously, so each test
 * waits with Screens.until before reading them. Each AppHost test stops host.server in a finally
 * block so the next test can start its own.
 */
package com.ixsatra.app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixsatra.app.AppHost;
import com.ixsatra.app.Screens;
import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.jobs.JobDetailsActivity;
import com.ixsatra.app.jobs.JobOverviewActivity;
import com.ixsatra.app.jobs.JobTestData;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A location on the map, its marker, and directions to it in the maps app; the day's jobs as markers, a marker opening its
 * job (the locate button shown once one is picked); a job without coordinates placed from its address, or, where the address isn't found, opened from the list of unmapped jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    @Test
    public void aLocationIsShownOnTheMapAndDirectionsOpenTheMapsApp() throws Exception {
        // The location carries its own lat and lng, so it needs no geocoding to get a marker.
        FaDataStores.getInstance().locationStore.insertModel(new Location(new JSONObject()
                .put("uuid", "loc-1").put("customer_ref", "cust-1").put("name", "Depot").put("lat", 41.65).put("lng", -0.88)));
        // The activity is told which locations to show by uuid, here the single loc-1 stored
        // above.
        Intent intent = new Intent().putStringArrayListExtra(LocationMapActivity.EXTRA_LOCATIONS,
                new ArrayList<>(Collections.singletonList("loc-1")));
        LocationMapActivity screen = Robolectric.buildActivity(LocationMapActivity.class, intent).setup().get();
        LocationMapFragment map = (LocationMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // the locations load off the main thread
        Screens.until(() -> map.getGoogleMap() != null && !map.getGoogleMap().getMarkers().isEmpty());

        // The marker's position comes from the stored lat of 41.65, checked to within 1e-9.
        Marker marker = map.getGoogleMap().getMarkers().get(0);
        assertEquals(41.65, marker.getPosition().latitude, 1e-9);
        // Selecting the marker comes before the schedule_button click, which starts directions for
        // that marker.
        map.getGoogleMap().clickMarker(marker);
        AppHost.idle();
        screen.findViewById(R.id.schedule_button).performClick();

        Intent directions = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
        // The destination is written as daddr=@lat,lng from the stored values 41.65 and -0.88, not
        // from an address.
        assertEquals("http://maps.google.com/maps?daddr=@41.65,-0.88", directions.getDataString());
    }

    @Test
    public void theDaysJobsAreMarkersAndAMarkerOpensItsJob() throws Exception {
        AppHost host = new AppHost();
        try {
            // The job is placed at 41.65, -0.88, so no geocoding is involved.
            Job job = signedInWithTodaysJob(host, 41.65, -0.88);

            JobsMapFragment fragment = openJobsMap(host);
            JobsMapActivity map = (JobsMapActivity) fragment.requireActivity();
            Screens.until(() -> fragment.getGoogleMap() != null && !fragment.getGoogleMap().getMarkers().isEmpty());
            Marker marker = fragment.getGoogleMap().getMarkers().get(0);
            assertEquals(41.65, marker.getPosition().latitude, 1e-9);
            // The locate button stays hidden until a marker has been clicked, then shows once the
            // marker's job is picked.
            assertFalse(map.findViewById(R.id.map_locate_fab).isShown());
            fragment.getGoogleMap().clickMarker(marker);
            AppHost.idle();
            // The address line is made from the street, town and postcode that JobTestData.dock4
            // gives the location.
            assertEquals("Quay Road, Portside, PS1", Screens.shown(map, R.id.address));
            assertTrue(map.findViewById(R.id.map_locate_fab).isShown());
            // The action button both selects the marker's job in Selected.selectedJob and starts
            // JobOverviewActivity.
            map.findViewById(R.id.action).performClick();

            assertEquals(JobOverviewActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
            assertEquals(job.getUuid(), Selected.selectedJob.getUuid());
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void aJobWithoutCoordinatesIsPlacedFromItsAddress() throws Exception {
        AppHost host = new AppHost();
        try {
            // Null lat and lng create the location without coordinates, so the map has to geocode
            // its address.
            Job job = signedInWithTodaysJob(host, null, null);
            String address = job.getLocation().getAddress();
            // Registering the address in AppHost.Geocoding.places is what lets the lookup find it;
            // the marker must then land at 38.35, -0.48.
            AppHost.Geocoding.places.put(address, new LatLng(38.35, -0.48));

            JobsMapFragment fragment = openJobsMap(host);
            Screens.until(() -> fragment.getGoogleMap() != null && !fragment.getGoogleMap().getMarkers().isEmpty());

            Marker marker = fragment.getGoogleMap().getMarkers().get(0);
            assertEquals(38.35, marker.getPosition().latitude, 1e-9);
            assertEquals(-0.48, marker.getPosition().longitude, 1e-9);
            // The geocoded point is also kept in GeocodeCache under the same address string.
            assertEquals(-0.48, GeocodeCache.INSTANCE.getLatLng(host.app, address).longitude, 1e-9);
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void aJobWhoseAddressIsNotFoundOpensItsDetailsFromTheUnmappedJobs() throws Exception {
        AppHost host = new AppHost();
        try {
            // No geocoding entry is registered for this address, so the job cannot be placed and
            // goes to the unmapped list.
            Job job = signedInWithTodaysJob(host, null, null);
            job.setDescription("Valve leaks at the quay");
            // The description is saved so that the details screen opened later has known text to
            // show.
            FaDataStores.getInstance().jobStore.save(job);

            JobsMapFragment fragment = openJobsMap(host);
            // The overlay shows up only after the geocoding attempt fails, which happens off the
            // main thread, so the test waits for it.
            Screens.until(() -> fragment.getOverlayView().getVisibility() == android.view.View.VISIBLE);
            fragment.getOverlayView().findViewById(R.id.mCallButtonText).performClick();
            // Item 0 is the only unmapped job, and picking it starts the details screen.
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

            Intent details = shadowOf(fragment.requireActivity()).getNextStartedActivity();
            assertEquals(JobDetailsActivity.class.getName(), details.getComponent().getClassName());
            // The details screen is told which job to show only through the job_uuid extra.
            assertEquals(job.getUuid(), details.getStringExtra("job_uuid"));
            JobDetailsActivity screen = Screens.open(details, JobDetailsActivity.class);
            assertEquals("Valve leaks at the quay", Screens.shown(screen, R.id.row_text_edit_text));
        } finally {
            host.server.stop();
        }
    }

    /** Signs in and stores a job at Dock 4 (placed at lat, lng where they are given) with the worker's slot today. */
    private static Job signedInWithTodaysJob(AppHost host, Double lat, Double lng) throws Exception {
        host.signedIn();
        Job job = JobTestData.job(lat, lng);
        // The slot takes its start in seconds, so the milliseconds of currentTimeMillis are
        // divided by 1000; a slot starting now puts the job among today's.
        JobTestData.slot(job, System.currentTimeMillis() / 1000);
        return job;
    }

    /** The jobs map as the app opens it. */
    private static JobsMapFragment openJobsMap(AppHost host) throws Exception {
        // host.start returns the started activity, which the jobs map intent makes a
        // JobsMapActivity.
        JobsMapActivity map = (JobsMapActivity) host.start(IntentGeneratorKt.jobsMapIntent(host.app));
        return (JobsMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
