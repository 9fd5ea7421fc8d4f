package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services: told each new position.
 */
public interface LocationListener
{
    void onLocationChanged(Location location);
}
