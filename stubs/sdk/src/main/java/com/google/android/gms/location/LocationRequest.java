package com.google.android.gms.location;

/**
 * Stand-in for Google Play services: how often location updates are wanted. Members keep the
 * names the app calls them by.
 */
public class LocationRequest
{
    public long interval = 3600000L;
    public long fastestInterval = 600000L;
    public int priority = 102;

    /** Creates a request. */
    public static LocationRequest create()
    {
        return new LocationRequest();
    }

    /** Sets the interval in ms. */
    public LocationRequest setInterval(long millis)
    {
        return S(millis);
    }

    /** Sets the fastest interval in ms. */
    public LocationRequest setFastestInterval(long millis)
    {
        return T(millis);
    }

    /** Sets the priority (100 high accuracy, 102 balanced). */
    public LocationRequest setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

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
