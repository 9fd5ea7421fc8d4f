/*
 * Shows the device's current location on a hybrid map with latitude and longitude text, plus a
 * save button. The fragment starts in an "unknown" state and refreshes each time FAApplication
 * broadcasts LocationCurrentUpdated. Save broadcasts LocationLatLongSave carrying the shown
 * location, which the hosting activity returns as its result. The cell-list hooks are empty and
 * createCellList returns null, so only the map and these views are used.
 */
package com.ixsatra.app.ui;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.ProgressiveCellList;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.LocationUtils;
import com.ixsatra.app.widgets.DontPressWithParentButton;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MyLocationMapFragment extends MapFragment<LocationUtils.LocatableClusterItem> {

    @SuppressLint("ParcelCreator")
    public static class LocationCurrentView extends FAINTENT { }

    @SuppressLint("ParcelCreator")
    public static class LocationLatLongSave extends FAINTENT {
        public LocationLatLongSave() {
        }

        /**
         * Stores the location under "location_current", the same key getLocation reads back.
         */
        public LocationLatLongSave(Location location) {
            putExtra("location_current", location);
        }

        public Location getLocation() {
            return getParcelableExtra("location_current");
        }
    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        registerIntent(FAApplication.LocationCurrentUpdated.class, new FAReceiver<FAApplication.LocationCurrentUpdated>() {
            @Override
            public void deliver(FAApplication.LocationCurrentUpdated update) {
                showLocation(update.getLocation());
            }
        });
    }
    @Override
    protected void initFromArguments(Bundle arguments) { }

    @Override
    protected void onLayoutReady() {
        // The hybrid map type is assigned before the base layout setup is called.
        this.mapType = GoogleMap.MAP_TYPE_HYBRID;
        super.onLayoutReady();
        this.showLocations(null);
        // Begins with unknown coordinates and a disabled save button until the first location
        // update is delivered.
        this.showLocation(null);
    }

    @Override
    protected String getTitle() { return getString(R.string.my_location_map_title); }

    @Override
    protected int getLayoutResId() { return R.layout.fragment_my_location_map; }

    /**
     * Fills the coordinate views and either arms or disarms the save button, depending on whether
     * a location is known.
     */
    private void showLocation(Location location) {
        TextView latitude = getView().findViewById(R.id.my_location_map_latitude);
        TextView longitude = getView().findViewById(R.id.my_location_map_longitude);
        DontPressWithParentButton save = getView().findViewById(R.id.my_location_map_save);
        if (location != null) {
            latitude.setText(Double.toString(location.getLatitude()));
            longitude.setText(Double.toString(location.getLongitude()));
            save.setOnClickListener(new DontPressWithParentButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures this call's location, and each new update replaces the
                    // listener, so save always sends the most recently shown location.
                    new LocationLatLongSave(location).broadcast();
                }
            });
            save.setEnabled(true);
            List<LatLng> latLngs = new ArrayList<>();
            latLngs.add(new LatLng(location.getLatitude(), location.getLongitude()));
            // A one-point list makes the map animate to the current position.
            this.animateToLatLngs(latLngs);
        } else {
            String def = getString(R.string.my_location_unknown);
            latitude.setText(def);
            longitude.setText(def);
            save.setEnabled(false);
            // The listener is removed, and the button disabled, so a previously shown location
            // cannot be saved once the location is unknown.
            save.setOnClickListener(null);
        }
    }

    @Override
    protected void onCellsReady(ProgressiveCellList cells) { }
    @Override
    protected ProgressiveCellList createCellList() { return null; }
    @Override
    protected void populateCells(List<Cell> cells) { }
    @Override
    protected void saveEditors() { }
}
