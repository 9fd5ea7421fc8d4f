package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (a device service Robolectric lacks): why a connection failed.
 */
public class ConnectionResult
{
    public final int errorCode;

    public ConnectionResult(int errorCode)
    {
        this.errorCode = errorCode;
    }
}
