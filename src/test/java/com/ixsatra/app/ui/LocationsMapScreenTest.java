/*
 * Robolectric tests for two map screens. The first stores one location, opens SimpleMapActivity
 * with the intent that LocationsMapFragment.LocationsView builds from a list of location uuids and
 * a title, and waits until the fragment's map has a marker. It then checks that marker against the
 * stored lat and lng. The second opens MyLocationMapActivity, sets the application's current
 * location and taps save. It reads the position back from the result intent, which the code casts
 * to MyLocationMapFragment.LocationLatLongSave.
 */
package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.model.Marker;
import com.ixsatra.app.AppHost;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.Screens;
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

/** The old map screens: the locations map (SimpleMapActivity) shows its markers; the my-location map hands back the current position. */
@RunWith(RobolectricTestRunner.class)
public class LocationsMapScreenTest {

    @Test
    public void aCustomersLocationsAreMarkersOnTheMap() throws Exception {
        // The uuid here is the one the intent below names, so the marker's position can only come
        // from this stored lat 41.65 and lng -0.88.
        FaDataStores.getInstance().locationStore.insertModel(new Location(new JSONObject()
                .put("uuid", "loc-1").put("customer_ref", "cust-1").put("name", "Depot").put("lat", 41.65).put("lng", -0.88)));
        // as CustomerDetailsFragment hands on the overview's map button (CustomerOverviewCell)
        Intent opened = new LocationsMapFragment.LocationsView(new ArrayList<>(Collections.singletonList("loc-1")), "Locations")
                .setClass(RuntimeEnvironment.getApplication(), SimpleMapActivity.class);
        // setup() runs the activity through create, start and resume, so its fragment is attached
        // before it is looked up below.
        SimpleMapActivity screen = Robolectric.buildActivity(SimpleMapActivity.class, opened).setup().get();

        // The map fragment is taken as the first fragment in the support manager, and the cast
        // fails if a different fragment comes first.
        LocationsMapFragment map = (LocationsMapFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // The map and its markers may not exist right after setup, so the test polls until the map
        // is there with at least one marker before asserting.
        Screens.until(() -> map.getMap() != null && !map.getMap().getMarkers().isEmpty());
        Marker marker = map.getMap().getMarkers().get(0);
        // Coordinates are doubles, so they are compared within 1e-9.
        assertEquals(41.65, marker.getPosition().latitude, 1e-9);
        assertEquals(-0.88, marker.getPosition().longitude, 1e-9);
    }

    /** As the location form opens it for a result (LocationFormFragment, request 54): save hands back the worker's position. */
    @Test
    public void theMyLocationMapHandsBackTheCurrentPosition() {
        // The view object is itself the intent; setClass points it at the hosting activity.
        Intent opened = new MyLocationMapFragment.LocationCurrentView().setClass(RuntimeEnvironment.getApplication(), MyLocationMapActivity.class);
        MyLocationMapActivity screen = Robolectric.buildActivity(MyLocationMapActivity.class, opened).setup().get();
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(53.35);
        fix.setLongitude(-6.26);
        // The fix is set after the activity is up, and idle() then runs any queued work so the
        // screen has the position before save is tapped.
        FAApplication.setCurrentLocation(fix);
        AppHost.idle();

        screen.findViewById(R.id.my_location_map_save).performClick();
        AppHost.idle();

        // Save finishes the screen, and its result intent must be a LocationLatLongSave, or the
        // cast below fails.
        assertTrue(screen.isFinishing());
        android.location.Location saved = ((MyLocationMapFragment.LocationLatLongSave) shadowOf(screen).getResultIntent()).getLocation();
        assertEquals(53.35, saved.getLatitude(), 1e-9);
    }
}
