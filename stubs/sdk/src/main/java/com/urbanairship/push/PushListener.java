package com.urbanairship.push;

/**
 * Stand-in: told of each push received.
 */
public interface PushListener
{
    void onPushReceived(PushMessage message, boolean notificationPosted);
}
