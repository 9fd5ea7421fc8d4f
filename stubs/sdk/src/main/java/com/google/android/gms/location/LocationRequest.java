package com.google.android.gms.location;

/**
 * Stand-in for Google Play services: how often location updates are wanted. Members keep the
 * names the app calls them by.
 */
public class LocationRequest
{
    public long interval = 3600000L;
    public long fastestInterval = 600000L;

    /** Creates a request. */
    public static LocationRequest h()
    {
        return new LocationRequest();
    }

    /** Sets the interval in ms. */
    public LocationRequest S(long millis)
    {
        interval = millis;
        return this;
    }

    /** Sets the fastest interval in ms. */
    public LocationRequest T(long millis)
    {
        fastestInterval = millis;
        return this;
    }
}
