package com.urbanairship.push;

import android.os.Bundle;

/**
 * Stand-in: a push as it reaches the app, its alert and extras.
 */
public class PushMessage
{
    private final Bundle extras;

    public PushMessage(Bundle extras)
    {
        this.extras = extras;
    }

    public String getAlert()
    {
        return extras.getString("alert");
    }

    public String getExtra(String key)
    {
        return extras.getString(key);
    }

    public Bundle getPushBundle()
    {
        return extras;
    }
}
