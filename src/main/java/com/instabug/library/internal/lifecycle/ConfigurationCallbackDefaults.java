package com.instabug.library.internal.lifecycle;

import android.content.res.Configuration;

import unnamed.k91;

/**
 * Static default bodies for component callbacks. Each one only passes its arguments to k91.g along
 * with the parameter name.
 */
public abstract class ConfigurationCallbackDefaults {
    public static void onLowMemory(ComponentCallbacksListener receiver) {
        k91.g(receiver, "this");
    }

    public static void onConfigurationChanged(ComponentCallbacksListener receiver, Configuration newConfig) {
        k91.g(receiver, "this");
        k91.g(newConfig, "newConfig");
    }
}
