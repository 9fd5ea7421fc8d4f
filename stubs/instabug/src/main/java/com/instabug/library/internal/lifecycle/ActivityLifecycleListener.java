package com.instabug.library.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Stand-in for the bug-reporting SDK's core: activity lifecycle callbacks whose paused, created,
 * stopped and save-state bodies default to LifecycleCallbackDefaults.
 */
public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
    @Override
    default void onActivityPaused(Activity activity) {
        LifecycleCallbackDefaults.onActivityPaused(this, activity);
    }

    @Override
    default void onActivityCreated(Activity activity, Bundle bundle) {
        LifecycleCallbackDefaults.onActivityCreated(this, activity, bundle);
    }

    @Override
    default void onActivityStopped(Activity activity) {
        LifecycleCallbackDefaults.onActivityStopped(this, activity);
    }

    @Override
    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LifecycleCallbackDefaults.onActivitySaveInstanceState(this, activity, outState);
    }
}
