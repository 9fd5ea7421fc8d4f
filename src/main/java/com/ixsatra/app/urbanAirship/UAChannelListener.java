package com.ixsatra.app.urbanAirship;

import com.ixsatra.app.FAApplication;
import com.urbanairship.channel.AirshipChannelListener;

/**
 * The push channel's id is the device token (apid): kept in settings and sent to the server.
 */
public class UAChannelListener implements AirshipChannelListener
{
    @Override
    public void onChannelCreated(String channelId)
    {
        FAApplication.setApid(channelId);
    }
}
