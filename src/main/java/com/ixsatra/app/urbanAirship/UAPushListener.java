/*
 * Logs the alert text of each push the Airship SDK delivers, whether or not a notification was
 * posted.
 */
package com.ixsatra.app.urbanAirship;

import com.ixsatra.app.utils.LogentriesUtils;
import com.urbanairship.push.PushListener;
import com.urbanairship.push.PushMessage;

/**
 * Logs each push received.
 */
public class UAPushListener implements PushListener
{
    @Override
    public void onPushReceived(PushMessage message, boolean notificationPosted)
    {
        LogentriesUtils.logMessage("Push Messages: received [" + message.getAlert() + "]");
    }
}
