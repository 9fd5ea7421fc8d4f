package com.google.android.gms.location;

/**
 * Stand-in for Google Play services: how often, and how precisely, location updates are wanted.
 */
public class LocationRequest
{
    public long interval = 3600000L;
    public long fastestInterval = 600000L;
    public int priority = 102;

    public static LocationRequest create()
    {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis)
    {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int value)
    {
        priority = value;
        return this;
    }
}
