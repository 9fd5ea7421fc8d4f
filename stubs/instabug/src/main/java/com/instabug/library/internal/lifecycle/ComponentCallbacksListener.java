package com.instabug.library.internal.lifecycle;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

/** Stand-in for the bug-reporting SDK's core: component callbacks defaulting to ConfigurationCallbackDefaults. */
public interface ComponentCallbacksListener extends ComponentCallbacks {
    @Override
    default void onLowMemory() {
        ConfigurationCallbackDefaults.onLowMemory(this);
    }

    @Override
    default void onConfigurationChanged(Configuration newConfig) {
        ConfigurationCallbackDefaults.onConfigurationChanged(this, newConfig);
    }
}
