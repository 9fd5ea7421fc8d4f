package com.urbanairship.push;

/**
 * Stand-in: told when the user opens a push's notification; true when the listener handled it.
 */
public interface NotificationListener
{
    boolean onNotificationOpened(PushMessage message);
}
