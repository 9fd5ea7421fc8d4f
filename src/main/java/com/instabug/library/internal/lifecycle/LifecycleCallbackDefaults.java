package com.instabug.library.internal.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

/**
 * Static default bodies for activity lifecycle callbacks. Each one only passes its non-Bundle
 * arguments, and outState, to Intrinsics.checkNotNullParameter with the parameter name. None of
 * them does anything else.
 */
public abstract class LifecycleCallbackDefaults {
    public static void onActivityPaused(ActivityLifecycleListener receiver, Activity activity) {
        Intrinsics.checkNotNullParameter(receiver, "this");
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    public static void onActivityCreated(ActivityLifecycleListener receiver, Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(receiver, "this");
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    public static void onActivityStopped(ActivityLifecycleListener receiver, Activity activity) {
        Intrinsics.checkNotNullParameter(receiver, "this");
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    /**
     * Unlike onActivityCreated, this also passes the Bundle to k91.g.
     */
    public static void onActivitySaveInstanceState(ActivityLifecycleListener receiver, Activity activity, Bundle outState) {
        Intrinsics.checkNotNullParameter(receiver, "this");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(outState, "outState");
    }
}
