/*
 * Handles taps on the locations button by collecting the UUIDs of the fragment's current
 * locatables in order and opening LocationsActivity with them and a count-based tip, so three
 * locatables pass 3 to locations_list_view_button_format.
 */
package com.ixsatra.app.ui;

import android.view.View;

import com.ixsatra.app.R;
import com.ixsatra.app.utils.LocationUtils.Locatable;

import java.util.ArrayList;

class OpenLocationsListListener implements View.OnClickListener
{
    final LocationCellGenerator generator;

    OpenLocationsListListener(LocationCellGenerator generator)
    {
        this.generator = generator;
    }

    @Override
    public void onClick(View v)
    {
        // Read at tap time, so the list reflects the latest geocoding; LocationCellGenerator
        // attaches this listener only while that list is non-empty.
        final ArrayList<Locatable> locations = LocationsMapFragment.getLocatables(generator.fragment);
        final ArrayList<String> uuids = new ArrayList<>();
        for(Locatable location : locations)
            uuids.add(location.getLocation().getUuid());
        new LocationsMapFragment.LocationsSelect(uuids, generator.fragment.getString(R.string.locations_list_view_button_format, uuids.size())).launch(generator.fragment.getFaActivity(), LocationsActivity.class);
    }
}
