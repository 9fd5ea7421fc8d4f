/*
 * Fills in coordinates for a list of locatables on a background thread. A location's stored LatLng
 * is used if present. Otherwise its address is geocoded when a Geocoder is available, and any hit
 * is written back to the location. The results keep one LatLng slot per input, null where none was
 * found, and the unmatched inputs are also collected separately. doInBackground then broadcasts
 * everything in a LocationsGeocoded intent, and onPostExecute does nothing.
 */
package com.ixsatra.app.utils;

import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

public class GeocodeAddressTask extends AsyncTask<ArrayList<LocationUtils.Locatable>, Void, ArrayList<LatLng>> {
    private Context context;
    /**
     * Checked once in the constructor. When false, only LatLngs already stored on locations are
     * returned.
     */
    private boolean geocoderPresent;

    public GeocodeAddressTask(Context context) {
        this.context = context;
        geocoderPresent = Geocoder.isPresent();
    }

    @Override
    protected ArrayList<LatLng> doInBackground(ArrayList<LocationUtils.Locatable>... params) {
        // Only the first argument list is used.
        ArrayList<LocationUtils.Locatable> locatables = params[0];
        GeocodingResults results = geocodeLocatables(locatables);
        new LocationsGeocoded(locatables, results.latLngs, results.unmappedLocatables).broadcast();
        return results.latLngs;
    }

    @Override
    protected void onPostExecute(ArrayList<LatLng> latLngs) {
    }

    /**
     * Can be called directly, without running the task. For example, three inputs where the second
     * fails give latLngs [a, null, c] and unmappedLocatables [second], so latLngs indexes line up
     * with locatables.
     */
    public GeocodingResults geocodeLocatables(ArrayList<LocationUtils.Locatable> locatables) {
        GeocodingResults results = new GeocodingResults();
        results.locatables = locatables;
        results.unmappedLocatables = new ArrayList<>();
        results.latLngs = new ArrayList<>();
        for (LocationUtils.Locatable locatable : locatables) {
            LatLng latLng = geocodeLocation(locatable);
            results.latLngs.add(latLng);
            if (latLng == null) {
                results.unmappedLocatables.add(locatable);
            }
        }

        return results;
    }

    private LatLng geocodeLocation(LocationUtils.Locatable locatable) {
        Location location = locatable.getLocation();
        LatLng latLng = location.getLatLng();
        if (latLng == null && geocoderPresent) {
            String address = location.getAddress();
            try {
                latLng = LocationUtils.geocodeAddress(context, address);
                if (latLng != null) {
                    location.setLatLng(latLng);
                }
            } catch (IOException e) {
                // The failure is reported and latLng stays null, so this locatable is counted as
                // unmapped.
                CrashReporting.recordException(e);
            }
        }
        return latLng;
    }

    public static class GeocodingResults {
        public ArrayList<LocationUtils.Locatable> locatables;
        public ArrayList<LocationUtils.Locatable> unmappedLocatables;
        public ArrayList<LatLng> latLngs;
    }

    public static class LocationsGeocoded extends FAINTENT {
        public LocationsGeocoded() {
        }

        public <T extends LocationUtils.Locatable> LocationsGeocoded(ArrayList<T> locatables, ArrayList<LatLng> latLngs,
                                                       ArrayList<T> unmappedLocatables) {
            // Each list goes under its own key. The unmapped list holds the same objects as the
            // input list.
            this.putParcelableArrayListExtra("locations_locatables", locatables);
            this.putParcelableArrayListExtra("locations_latlng", latLngs);
            this.putParcelableArrayListExtra("locatables_unmapped", unmappedLocatables);
        }
    }
}
