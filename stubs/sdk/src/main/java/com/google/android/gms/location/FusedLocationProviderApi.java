/*
 * Uses Android's LocationManager for each enabled provider: the last location is the newest fix
 * among them, and updates come from every provider at the request's interval, ignoring its
 * priority and fastest interval.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location: positions come from Android's own
 * LocationManager (every enabled provider; the newest fix is the last location).
 */
@SuppressLint("MissingPermission")
public class FusedLocationProviderApi
{
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client)
    {
        return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client)
    {
        Location best = null;
        for (String provider : manager(client).getProviders(true))
        {
            Location location = manager(client).getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
            {
                best = location;
            }
        }
        return best;
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener)
    {
        removeLocationUpdates(client, listener);
        android.location.LocationListener androidListener = listener::onLocationChanged;
        listeners.put(listener, androidListener);
        for (String provider : manager(client).getProviders(true))
        {
            manager(client).requestLocationUpdates(provider, request.interval, 0f, androidListener, Looper.getMainLooper());
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener)
    {
        android.location.LocationListener androidListener = listeners.remove(listener);
        if (androidListener != null)
        {
            manager(client).removeUpdates(androidListener);
        }
    }
}
