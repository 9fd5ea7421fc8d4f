package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The location API a GoogleApiClient is built with, and the fused location calls FAApplication
 * makes through it; the positions come from Android's own LocationManager (best of GPS and
 * network).
 */
public final class LocationApis {
    public static final Api api = new Api("LocationServices.API");
    public static final FusedLocationApi fusedLocationApi = new FusedLocationApi();

    private LocationApis() {
    }

    @SuppressLint("MissingPermission")
    public static final class FusedLocationApi {
        private final Map<LocationUpdateListener, LocationListener> listeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient client) {
            Location best = null;
            for (String provider : manager(client).getProviders(true)) {
                Location location = manager(client).getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationUpdateListener listener) {
            removeLocationUpdates(client, listener);
            LocationListener androidListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationUpdate(location);
                }
            };
            listeners.put(listener, androidListener);
            for (String provider : manager(client).getProviders(true)) {
                manager(client).requestLocationUpdates(provider, request.fastestInterval, 0f, androidListener, Looper.getMainLooper());
            }
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationUpdateListener listener) {
            LocationListener androidListener = listeners.remove(listener);
            if (androidListener != null) {
                manager(client).removeUpdates(androidListener);
            }
        }
    }
}
