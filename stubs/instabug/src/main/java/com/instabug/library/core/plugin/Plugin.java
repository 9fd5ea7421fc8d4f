package com.instabug.library.core.plugin;

import android.content.Context;

/** Stand-in for the bug-reporting SDK's core: a part that the plugin manager starts and stops. */
public abstract class Plugin {
    public abstract void start(Context context);

    public abstract void stop();

    public abstract void wake();

    public abstract void sleep();

    public abstract long getLastActivityTime();

    public abstract boolean isFeatureEnabled();
}
