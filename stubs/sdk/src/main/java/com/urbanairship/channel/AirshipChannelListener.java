package com.urbanairship.channel;

/**
 * Stand-in: told the device's channel id once the channel is registered.
 */
public interface AirshipChannelListener
{
    void onChannelCreated(String channelId);
}
