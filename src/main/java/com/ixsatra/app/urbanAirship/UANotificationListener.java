package com.ixsatra.app.urbanAirship;

import android.content.Context;
import android.content.Intent;

import com.ixsatra.app.FAApplication;
import com.urbanairship.push.NotificationListener;
import com.urbanairship.push.PushMessage;

/**
 * Opening a push's notification starts the app at the section the push names (its launchParam
 * extra, as AuthWebActivity reads it).
 */
public class UANotificationListener implements NotificationListener
{
    @Override
    public boolean onNotificationOpened(PushMessage message)
    {
        final Context context = FAApplication.getAppContext();
        final Intent intent = new Intent(context, FAApplication.getAuthActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("launchParam", message.getExtra("launchParam"));
        context.startActivity(intent);
        return true;
    }
}
