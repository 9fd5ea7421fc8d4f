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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The old job list with its map pane: on first open, the jobs of the list's tab (today) are markers on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class JobsMapScreenTest {

    @Test
    public void theJobListsMapPaneShowsTodaysJobsAsMarkersOnFirstOpen() throws Exception {
        AppHost host = new AppHost();
        try {
            android.app.Activity screen = host.launch();
            host.signIn(screen, "crew@example.com", "secret");
            host.settle(screen);
            FaDataStores stores = FaDataStores.getInstance();
            Customer customer = stores.customerStore.createCustomer("Harbour Works", "office@harbour.example",
                    "555 0100", null, null, true, false, new JSONArray());
            Location location = stores.locationStore.createLocation(customer, "Dock 4", "Quay Road", "Portside",
                    null, null, "PS1", 0, 41.65, -0.88, true, new JSONArray());
            Job job = stores.jobStore.createForLocation(location, null, false);
            stores.timeSlotStore.insertModel(new TimeSlot(new JSONObject().put("uuid", "slot-1").put("activity_ref", job.getUuid())
                    .put("user_ref", FAApplication.getSettings().getUserUuid())
                    .put("start_datetime", System.currentTimeMillis() / 1000).put("duration", 3600)));

            JobsActivity jobs = (JobsActivity) host.start(new Intent(host.app, JobsActivity.class).putExtra("maps_show", true));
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
