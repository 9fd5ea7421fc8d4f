/*
 * Records analytics events through Firebase Analytics, each tagged with the signed-in user's id
 * and, depending on the method, job, task, item or view-mode values. initialize must run first: it
 * reads the user id from the application's settings and enables analytics only when that id is
 * non-null, so every logging call before then, or for a signed-out user, returns without doing
 * anything. Each logging method builds a fresh Bundle and posts it under the event's toString
 * name. Several public methods are plain aliases that forward to logEvent or logEventWithJob.
 */
package com.ixsatra.app;

import android.os.Bundle;
import android.util.Log;

import com.ixsatra.app.utils.Settings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.ktx.AnalyticsKt;
import com.google.firebase.ktx.Firebase;


public final class AnalyticSingleton
{
    /**
     * Single shared instance; the constructor is private, and all state lives in static fields, so
     * this instance only serves as a handle for callers.
     */
    public static final AnalyticSingleton INSTANCE = new AnalyticSingleton();

    /**
     * Stays false until initialize finds a user id; every logging method checks it first and
     * returns early while it is false.
     */
    private static boolean analyticsEnabled = false;
    private static final boolean debugLogging = false;
    private static final String userIdKey = "User UUUID";
    private static final String jobIdKey = "Job Id";
    private static final String taskUuidKey = "Task uuid";
    private static final String itemUuidKey = "Item uuid";
    private static final String viewByKey = "View By";
    private static final String geoOrderingKey = "Geo-ordering";
    private static final String tag = AnalyticSingleton.class.getSimpleName();

    private static FirebaseAnalytics firebaseAnalytics;
    /**
     * Put into every event's bundle and set as the Firebase user id; null until initialize finds
     * one in settings.
     */
    private static String userId;

    private AnalyticSingleton() {}

    /**
     *  The job ID is added to the event only when it is not null
     */
    public void logEventWithJob(final Actions event, final String jobId)
    {
        // A null event is dropped here rather than failing on event.toString() further down.
        if (!analyticsEnabled || event == null)
            return;

        final Bundle bundle = new Bundle();
        bundle.putString(userIdKey, userId);
        if (jobId != null)
            bundle.putString(jobIdKey, jobId);

        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent(event.toString(), bundle);

        if (debugLogging)
        {
            Log.d(tag, "Event: " + event + ", " + bundle);
        }
    }

    public void logEvent(final Actions event)
    {
        if (!analyticsEnabled || event == null)
            return;

        final Bundle bundle = new Bundle();
        bundle.putString(userIdKey, userId);

        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent(event.toString(), bundle);

        if (debugLogging)
        {
            Log.d(tag, "Event: " + event + ", " + bundle);
        }
    }

    public void logAction(final Actions event)
    {
        // Forwards unchanged, so logAction, trackEvent and logEvent(event) produce identical
        // events.
        logEvent(event);
    }

    public void trackEvent(final Actions event)
    {
        logEvent(event);
    }

    public void logEvent(final Actions event, final String ids)
    {
        // Forwards to logEventWithJob, so ids is stored under the job id key and left out of the
        // bundle when null.
        logEventWithJob(event, ids);
    }

    public void logJobEvent(final Actions event, final String jobId)
    {
        logEventWithJob(event, jobId);
    }

    public void trackJobEvent(final Actions event, final String jobId)
    {
        logEventWithJob(event, jobId);
    }

    public void logEvent(final Actions event, final String jobId, final String taskId, final String itemUuid)
    {
        if (!analyticsEnabled || event == null)
            return;

        // Unlike logEventWithJob, every key is put even when its value is null.
        final Bundle bundle = new Bundle();
        bundle.putString(userIdKey, userId);
        bundle.putString(jobIdKey, jobId);
        bundle.putString(taskUuidKey, taskId);
        bundle.putString(itemUuidKey, itemUuid);

        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent(event.toString(), bundle);

        if (debugLogging)
        {
            Log.d(tag, "Event: " + event + ", " + bundle);
        }
    }

    public void logJobListViewMode(final boolean groupByCustomer)
    {
        if (!analyticsEnabled)
            return;

        final Actions event = Actions.JOB_LIST_VIEW_BY_SWITCH;
        // true records "Customer", false records "Asset", under the view-by key.
        final String viewBy = groupByCustomer ? "Customer" : "Asset";
        final Bundle bundle = new Bundle();
        bundle.putString(userIdKey, userId);
        bundle.putString(viewByKey, viewBy);

        if (firebaseAnalytics != null)
        {
            firebaseAnalytics.logEvent(event.toString(), bundle);
        }

        if (debugLogging)
        {
            Log.d(tag, "Event: " + event + ", " + bundle);
        }
    }

    /**
     *  Track status of geo-ordering switch in job list
     */
    public void logJobListSwitchState(final boolean state)
    {
        if (!analyticsEnabled)
            return;

        final Actions event = Actions.JOB_LIST_VIEW_BY_SWITCH;
        // true records "On", false records "Off", stored under the geo-ordering key.
        final String viewBy = state ? "On" : "Off";
        final Bundle bundle = new Bundle();
        bundle.putString(userIdKey, userId);
        bundle.putString(geoOrderingKey, viewBy);

        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent(event.toString(), bundle);

        if (debugLogging)
        {
            Log.d(tag, "Event: " + event + ", " + bundle);
        }
    }

    public void logTaskEvent(final Actions event, final String jobUuid, final String taskUuid)
    {
        if (!analyticsEnabled || event == null)
            return;

        final Bundle bundle = new Bundle();
        bundle.putString(userIdKey, userId);
        bundle.putString(jobIdKey, jobUuid);
        bundle.putString(taskUuidKey, taskUuid);

        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent(event.toString(), bundle);

        if (debugLogging)
        {
            Log.d(tag, "Event: " + event + ", " + bundle);
        }
    }

    public void initialize()
    {
        if (!FAApplication.isSettingsComplete())
            return;

        // Fetched before the user id check, so the Firebase instance exists even when analytics
        // stays disabled.
        firebaseAnalytics = AnalyticsKt.getAnalytics(Firebase.INSTANCE);
        final Settings settings = FAApplication.getSettings();
        userId = settings != null ? settings.getUserUuidOrMobile() : null;
        // Analytics follows the user id: with no settings or no id, every later logging call
        // returns early; calling initialize again recomputes this from current settings.
        analyticsEnabled = userId != null;

        if (userId != null && firebaseAnalytics != null)
        {
            firebaseAnalytics.setUserId(userId);
        }
    }

    public boolean isEnabled()
    {
        return analyticsEnabled;
    }
}
