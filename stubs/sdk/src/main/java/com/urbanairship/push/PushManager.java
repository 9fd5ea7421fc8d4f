package com.urbanairship.push;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in: hands pushes to the app's listeners. receive is what the device's push service calls
 * when a push arrives, open what the notification calls when the user taps it.
 */
public class PushManager
{
    private final List<PushListener> pushListeners = new CopyOnWriteArrayList<>();
    private NotificationListener notificationListener;

    /** Adds a push listener. */
    public void s(PushListener listener)
    {
        pushListeners.add(listener);
    }

    /** Sets the notification listener. */
    public void U(NotificationListener listener)
    {
        notificationListener = listener;
    }

    public void receive(PushMessage message)
    {
        for (PushListener listener : pushListeners)
        {
            listener.onPushReceived(message, true);
        }
    }

    public boolean open(PushMessage message)
    {
        return notificationListener != null && notificationListener.onNotificationOpened(message);
    }
}
