package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.maps.model.Marker;
import com.ixsatra.app.AppHost;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.jobs.JobTestData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The old job list with its map pane: the jobs of the tab picked in the list are markers on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class JobsMapScreenTest {

    @Test
    public void theJobListsMapPaneShowsThePickedTabsJobsAsMarkers() throws Exception {
        AppHost host = new AppHost();
        try {
            host.signedIn();
            Job job = JobTestData.job(41.65, -0.88);
            JobTestData.slot(job, System.currentTimeMillis() / 1000);

            JobsActivity jobs = (JobsActivity) host.start(new Intent(host.app, JobsActivity.class).putExtra("maps_show", true));
            // The list's tab picker (JobsActivity's spinner) broadcasts the tab; the map pane requeries its jobs
            for (int i = 0; i < 10; i++) {
                AppHost.idle();
            }
            new JobsFragment.JobListTabSelected(JobsActivity.TAB.ALL).broadcast();
            JobsMapFragment map = null;
            for (int i = 0; i < 50 && (map == null || map.getMap() == null || map.getMap().getMarkers().isEmpty()); i++) {
                AppHost.idle();
                Thread.sleep(20);
                for (androidx.fragment.app.Fragment f : jobs.getSupportFragmentManager().getFragments()) {
                    if (f instanceof JobsMapFragment) {
                        map = (JobsMapFragment) f;
                    }
                }
            }
            Marker marker = map.getMap().getMarkers().get(0);
            assertEquals(41.65, marker.getPosition().latitude, 1e-9);
            assertEquals(-0.88, marker.getPosition().longitude, 1e-9);
        } finally {
            host.server.stop();
        }
    }
}
