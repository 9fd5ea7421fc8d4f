package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' fused location: told the positions requested.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
