/*
 * Helpers for device location: checking location permission and whether a location provider is on,
 * turning an address text into a LatLng with the platform Geocoder, and caching that result in
 * GeocodeCache keyed by the address. cacheLocationCoordinates ties these together by geocoding
 * only when a Location lacks usable coordinates and the cache has no entry yet. Locatable and
 * LocatableClusterItem adapt located objects to the Google Maps clustering library.
 */
package com.ixsatra.app.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.maps.GeocodeCache;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LocationUtils {

    public static boolean hasLocationPermission(Context context) {
        int granted_fine = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION");
        int granted_coarse = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, so either fine or
        // coarse access is enough.
        return granted_fine == 0 || granted_coarse == 0;
    }

    public static void cacheLocationCoordinates(Context context, Location location) {

        try {
            // Only locations with no coordinates, or coordinates at zero, need geocoding.
            if (location.getLatLng() == null || location.isLatLngZero()) {
                GeocodeCache geocodeCache = GeocodeCache.INSTANCE;

                // An existing cache entry for the same address skips the Geocoder lookup entirely.
                if (geocodeCache.getLatLng(context, location.getAddress()) == null) {
                    LatLng latLng = geocodeAddress(context, location.getAddress());
                    // A failed or empty lookup stores nothing, so the address is tried again on
                    // the next call.
                    if (latLng != null) {
                        geocodeCache.putLatLng(context, location.getAddress(), latLng);
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    public static LatLng geocodeAddress(Context context, String address) throws IOException {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List addressList;

        // A blank address returns null without calling the Geocoder.
        if (StringUtils.isNotBlank(address)) {
            try {
                // Asks for at most one match, and the first one is used.
                addressList = geocoder.getFromLocationName(address, 1);

                if (addressList.size() > 0) {
                    Address geocodeAddress = (Address) addressList.get(0);
                    return toLatLng(geocodeAddress);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public static boolean isLocationEnabled(Context context) {
        // "location" is the Context.LOCATION_SERVICE name; the check is true if either the GPS or
        // the network provider is enabled.
        LocationManager locationManager = (LocationManager) context.getSystemService("location");
        return locationManager.isProviderEnabled("gps") || locationManager.isProviderEnabled("network");
    }

    public static LatLng toLatLng(Address address) {
        return address == null ? null : new LatLng(address.getLatitude(), address.getLongitude());
    }

    public interface Locatable extends Parcelable {
        Location getLocation();
    }

    /**
     * Wraps a Locatable and its map position as a cluster item for the maps clustering library.
     */
    public static class LocatableClusterItem implements ClusterItem {
        public final Locatable locatable;
        public final LatLng position;

        public LocatableClusterItem(Locatable locatable, LatLng position) {
            this.locatable = locatable;
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return this.position;
        }

        @Override
        public String getTitle() {
            // Title falls back from the location's name to "lat, lng" in %f form, e.g. 1.5, 2.25
            // gives "1.500000, 2.250000", and to an empty string when neither is set.
            return this.locatable != null ? this.locatable.getLocation().getName() : this.position != null ? String.format("%f, %f", this.position.latitude, this.position.longitude) : "";
        }

        @Override
        public String getSnippet() {
            return null;
        }

        /**
         * Equality compares the locatable and the position of both items, matching the fields
         * that hashCode uses.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LocatableClusterItem other = (LocatableClusterItem) o;
            return Objects.equals(this.locatable, other.locatable) && Objects.equals(this.position, other.position);
        }

        @Override
        public int hashCode() {
            return HashCodeUtils.hashCodeOf(this.locatable) + HashCodeUtils.hashCodeOf(this.position);
        }
    }
}
