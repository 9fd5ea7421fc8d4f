package com.ixsatra.app.utils;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * A local broadcast receiver that a screen registers while it is resumed, under its own filter
 * (written for this build from its callers in FAActivity and FAFragment).
 */
public abstract class InstanceReceiver extends BroadcastReceiver {

    /**
     * @return the filter to register under, or null to stay unregistered
     */
    public abstract IntentFilter getIntentFilter();
}
