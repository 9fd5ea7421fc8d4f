package com.urbanairship.channel;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in: the device's push channel. Registering makes an id once (kept in preferences) and
 * tells the listeners on the main thread, as the real service would after its round trip.
 */
public class AirshipChannel
{
    private final SharedPreferences preferences;
    private final List<AirshipChannelListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AirshipChannel(SharedPreferences preferences)
    {
        this.preferences = preferences;
    }

    /** Adds a channel listener. */
    public void w(AirshipChannelListener listener)
    {
        listeners.add(listener);
    }

    /** The channel id, null until registered. */
    public String getId()
    {
        return preferences.getString("channel_id", null);
    }

    /** Registers the channel (once) and tells the listeners its id. */
    public void register()
    {
        handler.post(() -> {
            String id = getId();
            if (id == null)
            {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("channel_id", id).commit();
            }
            for (AirshipChannelListener listener : listeners)
            {
                listener.onChannelCreated(id);
            }
        });
    }
}
