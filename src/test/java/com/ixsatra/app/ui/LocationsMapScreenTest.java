package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.maps.model.Marker;
import com.ixsatra.app.AppHost;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** The old locations map (SimpleMapActivity, as the customer's overview opens it): the locations are markers on first open. */
@RunWith(RobolectricTestRunner.class)
public class LocationsMapScreenTest {

    @Test
    public void aCustomersLocationsAreMarkersOnTheMap() throws Exception {
        FaDataStores.getInstance().locationStore.insertModel(new Location(new JSONObject()
                .put("uuid", "loc-1").put("customer_ref", "cust-1").put("name", "Depot").put("lat", 41.65).put("lng", -0.88)));
        // as CustomerDetailsFragment hands on the overview's map button (CustomerOverviewCell)
        Intent opened = new LocationsMapFragment.LocationsView(new ArrayList<>(Collections.singletonList("loc-1")), "Locations")
                .setClass(RuntimeEnvironment.getApplication(), SimpleMapActivity.class);
        SimpleMapActivity screen = Robolectric.buildActivity(SimpleMapActivity.class, opened).setup().get();

        LocationsMapFragment map = (LocationsMapFragment) screen.getSupportFragmentManager().getFragments().get(0);
        for (int i = 0; i < 50 && (map.getMap() == null || map.getMap().getMarkers().isEmpty()); i++) {
            AppHost.idle();
            Thread.sleep(20);
        }
        Marker marker = map.getMap().getMarkers().get(0);
        assertEquals(41.65, marker.getPosition().latitude, 1e-9);
        assertEquals(-0.88, marker.getPosition().longitude, 1e-9);
    }
}
