package com.instabug.library.internal.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import unnamed.k91;

/**
 * Static default bodies for activity lifecycle callbacks. Each one only passes its non-Bundle
 * arguments, and outState, to k91.g with the parameter name. None of them does anything else.
 */
public abstract class LifecycleCallbackDefaults {
    public static void onActivityPaused(ActivityLifecycleListener receiver, Activity activity) {
        k91.g(receiver, "this");
        k91.g(activity, "activity");
    }

    public static void onActivityCreated(ActivityLifecycleListener receiver, Activity activity, Bundle bundle) {
        k91.g(receiver, "this");
        k91.g(activity, "activity");
    }

    public static void onActivityStopped(ActivityLifecycleListener receiver, Activity activity) {
        k91.g(receiver, "this");
        k91.g(activity, "activity");
    }

    /**
     * Unlike onActivityCreated, this also passes the Bundle to k91.g.
     */
    public static void onActivitySaveInstanceState(ActivityLifecycleListener receiver, Activity activity, Bundle outState) {
        k91.g(receiver, "this");
        k91.g(activity, "activity");
        k91.g(outState, "outState");
    }
}
