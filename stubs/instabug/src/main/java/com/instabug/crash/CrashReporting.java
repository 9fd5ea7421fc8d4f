package com.instabug.crash;

import android.content.Context;

import com.instabug.crash.di.CrashModule;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.core.eventbus.coreeventbus.SDKCoreEvent;
import com.instabug.library.core.eventbus.coreeventbus.SDKCoreEventSubscriber;

/**
 * Stand-in for the bug-reporting SDK's core: switches crash reporting. The state is kept in the crash
 * settings store, and the plugins are told through a "features"/"updated" core event.
 */
public class CrashReporting {
    public static void setState(Feature.State state) {
        Context context = Instabug.getApplicationContext();
        if (context == null) return;
        CrashModule.instance.createSettings(context).setCrashReportingEnabled(state == Feature.State.ENABLED);
        SDKCoreEventSubscriber.post(new SDKCoreEvent("features", "updated"));
    }

    public static void a(Feature.State state) {
        setState(state);
    }
}
