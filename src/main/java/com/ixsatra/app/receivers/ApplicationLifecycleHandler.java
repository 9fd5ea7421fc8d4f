/*
 * Counts started activities in one static counter and treats the change from zero to one as the
 * app coming to the foreground, and from one to zero as going to the background. Both changes
 * start a sync and switch the location tracking mode, and the background path may also request
 * location updates.
 */
package com.ixsatra.app.receivers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.tracking.LocationTrackingService;
import com.ixsatra.app.utils.SyncUtils;

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    // Number of started activities; zero means the app is in the background
    private static int startedActivityCount = 0;

    private void handleAppToBackground(Activity activity) {
        Log.d("IxsaTra", "App To Background");

        this.startSync();
        LocationTrackingService.updateTrackingMode(("APP_TO_BACKGROUND"));

        // Location updates are requested only when the Google API client exists and location
        // tracking is enabled in settings; otherwise only the sync and tracking mode change
        // happen.
        if ((FAApplication.googleApiClient != null) && FAApplication.getSettings().isLocationTracking())
            FAApplication.requestLocationUpdates(900000, 104);
    }

    private void handleAppToForeground(Activity activity) {
        Log.d("IxsaTra", "App To Foreground");
        // If a sync is already running, the foreground change does nothing, not even the tracking
        // mode switch.
        if (!SyncService.isRunning) {
            startSync();
            LocationTrackingService.updateTrackingMode(("APP_TO_FOREGROUND"));
        }
    }

    private void startSync() {
        SyncUtils.startSync(FAApplication.getInstance(), true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The check comes before the increment so that the first start sees zero. When one
        // activity opens another, the new one starts before the old one stops, so the count goes
        // 1, 2, 1 and neither handler fires.
        if (startedActivityCount == 0) {
            handleAppToForeground(activity);
        }
        startedActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        if (startedActivityCount == 0) {
            handleAppToBackground(activity);
        }
    }
}
