package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.push.PushManager;

/**
 * Stand-in for the push SDK (not served here). take-off (H) opens the device's push channel: an
 * id made once and kept in the app's preferences, handed to the channel listeners as the real
 * service would after registering. Pushes reach the app through PushManager. Members keep the
 * names the app calls them by.
 */
public class UAirship
{
    private static UAirship shared;

    private final AirshipConfigOptions options;
    private final AirshipChannel channel;
    private final PushManager pushManager = new PushManager();
    private final Logging logging = new Logging();

    private UAirship(Application application, AirshipConfigOptions options)
    {
        this.options = options;
        channel = new AirshipChannel(application.getSharedPreferences("airship_channel", Context.MODE_PRIVATE));
    }

    /** Take-off. */
    public static synchronized void H(Application application, AirshipConfigOptions options)
    {
        shared = new UAirship(application, options);
        shared.channel.register();
    }

    /** The instance made at take-off. */
    public static synchronized UAirship G()
    {
        if (shared == null)
        {
            throw new IllegalStateException("take-off not called");
        }
        return shared;
    }

    public static synchronized boolean isFlying()
    {
        return shared != null;
    }

    /** The push channel. */
    public AirshipChannel l()
    {
        return channel;
    }

    /** The push manager. */
    public PushManager w()
    {
        return pushManager;
    }

    /** Logging. */
    public Logging v()
    {
        return logging;
    }

    public AirshipConfigOptions getOptions()
    {
        return options;
    }

    /** Logging settings. */
    public static class Logging
    {
        public int level = android.util.Log.WARN;

        /** Sets the log level (an android.util.Log level). */
        public void d(int level)
        {
            this.level = level;
        }
    }
}
