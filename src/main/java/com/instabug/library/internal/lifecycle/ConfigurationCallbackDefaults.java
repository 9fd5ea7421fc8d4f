package com.instabug.library.internal.lifecycle;

import android.content.res.Configuration;

import kotlin.jvm.internal.Intrinsics;

/**
 * Static default bodies for component callbacks. Each one only passes its arguments to
 * Intrinsics.checkNotNullParameter along with the parameter name.
 */
public abstract class ConfigurationCallbackDefaults {
    public static void onLowMemory(ComponentCallbacksListener receiver) {
        Intrinsics.checkNotNullParameter(receiver, "this");
    }

    public static void onConfigurationChanged(ComponentCallbacksListener receiver, Configuration newConfig) {
        Intrinsics.checkNotNullParameter(receiver, "this");
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
    }
}
