/*
 * Bridges the Activity Recognition transitions API to an in-process callback.
 * startActivityTracking checks the runtime permission, stores the callback and, unless a
 * registration already exists, asks for ENTER transitions of five activity types to be delivered
 * to this receiver through a broadcast PendingIntent. The system then calls onReceive, which logs
 * each transition event and maps it to a UserActivity before invoking the stored callback. The
 * callback and PendingIntent live in static fields shared by the companion, the receiver instances
 * the system creates, and the failure listener, which clears the PendingIntent so a later start
 * can try again. stopActivityTracking removes the registration and clears both fields.
 */
package com.ixsatra.app.tracking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ixsatra.app.tracking.ActivityDetectionBroadcastReceiver.Companion.UserActivity;
import com.ixsatra.app.utils.LogUtils;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import com.google.android.gms.tasks.Task;
import kotlin.Unit;

/**
 * BroadcastReceiver that receives activity transition events and reports the detected user activity.
 *
 * Call ActivityDetectionBroadcastReceiver.Companion.startActivityTracking() to register
 * and stopActivityTracking() to unregister.
 */
@SuppressLint("MissingPermission")
public final class ActivityDetectionBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ActivityDetectionBroadcastReceiver";
    /**
     * Fixed request code, so every call to createPendingIntent addresses the same broadcast
     * PendingIntent; with FLAG_UPDATE_CURRENT a repeat call returns a matching intent rather than
     * a second one.
     */
    private static final int REQUEST_CODE = 105;

    /**
     * Static because the system creates a fresh receiver for each broadcast; while it is null
     * (never set, or cleared by stopActivityTracking) events are still logged but no one is
     * notified.
     */
    private static Function1<? super UserActivity, Unit> activityCallback;
    /**
     * Non-null means a registration has been requested; startActivityTracking uses it as its
     * already-registered guard and stopActivityTracking passes it to
     * removeActivityTransitionUpdates.
     */
    private static PendingIntent pendingIntent;
    public static final Companion Companion = new Companion();

    public static final PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public static final void setActivityCallback(Function1<? super UserActivity, Unit> callback) {
        activityCallback = callback;
    }

    /**
     * Called by TransitionFailureListener with null to reset the guard after a registration that
     * did not succeed.
     */
    public static final void setPendingIntent(PendingIntent intent) {
        pendingIntent = intent;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "onReceive()");

        if (context == null || intent == null) {
            return;
        }

        // extractResult yields null when the intent carries no transition result, so broadcasts of
        // any other kind stop here.
        ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
        if (result == null) {
            return;
        }

        List<ActivityTransitionEvent> events = result.getTransitionEvents();
        if (events == null) {
            return;
        }

        for (ActivityTransitionEvent event : events) {
            String transitionType;
            String activityType;

            // Builds a readable label for the logs only; transition types other than ENTER and
            // EXIT get an empty label.
            switch (event.getTransitionType()) {
                case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
                    transitionType = "Enter"; // Start of activity
                    break;
                case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
                    transitionType = "Exit"; // End of activity
                    break;
                default:
                    transitionType = "";
            }

            // Only four activity types are named here; any other, including RUNNING, is logged as
            // ACTIVITY_ followed by its numeric code.
            switch (event.getActivityType()) {
                case DetectedActivity.IN_VEHICLE:
                    activityType = "IN_VEHICLE";
                    break;
                case DetectedActivity.STILL:
                    activityType = "STILL";
                    break;
                case DetectedActivity.ON_BICYCLE:
                    activityType = "ON_BICYCLE";
                    break;
                case DetectedActivity.WALKING:
                    activityType = "WALKING";
                    break;
                default:
                    activityType = "ACTIVITY_" + event.getActivityType();
            }

            // The same label goes to the app's log file through LogUtils and to logcat.
            LogUtils.companion.writeLog(context, transitionType + " " + activityType);
            Log.d(TAG, transitionType + " " + activityType);

            final UserActivity userActivity;
            // Only ENTER events of the five requested types map to a specific activity; an EXIT
            // event or any other type yields UNKNOWN, which still reaches the callback.
            if (event.getActivityType() == DetectedActivity.IN_VEHICLE && event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                userActivity = UserActivity.IN_VEHICLE;
            }
            else if (event.getActivityType() == DetectedActivity.ON_BICYCLE && event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                userActivity = UserActivity.ON_BICYCLE;
            }
            else if (event.getActivityType() == DetectedActivity.RUNNING && event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                userActivity = UserActivity.RUNNING;
            }
            else if (event.getActivityType() == DetectedActivity.STILL && event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                userActivity = UserActivity.STILL;
            }
            else if (event.getActivityType() == DetectedActivity.WALKING && event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                userActivity = UserActivity.WALKING;
            }
            else {
                userActivity = UserActivity.UNKNOWN;
            }

            // Invoked once per event in the order the result lists them, so a batch of several
            // events produces several callback calls.
            if (activityCallback != null) {
                activityCallback.invoke(userActivity);
            }
        }
    }

    /**
     * Convenience methods to register and unregister BroadcastReceiver.
     */
    public static final class Companion {
        private Companion() {
        }

        @SuppressLint({"UnspecifiedImmutableFlag", "WrongConstant"})
        private PendingIntent createPendingIntent(final Context context) {
            // Targets this receiver explicitly so the transition result is delivered here and
            // nowhere else.
            Intent intent = new Intent(context, ActivityDetectionBroadcastReceiver.class);
            // From API 31 a PendingIntent must state its mutability; it is mutable so the
            // transitions API can fill in the result extras that extractResult later reads.
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }

            return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        private boolean hasActivityPermission(final Context context) {
            // ACTIVITY_RECOGNITION became a runtime permission in Android 10 (Q); on older
            // versions the check is skipped and counts as granted.
            return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        }

        public void startActivityTracking(final Context context, final Function1<? super UserActivity, Unit> activityTrackingCallback) {
            // Without permission nothing is stored, so any previous callback stays in place.
            if (!hasActivityPermission(context)) {
                Log.d(TAG, "Transitions Api not registered - missing permission.");
                return;
            }

            // Set before the guard, so a repeat call with a new callback replaces the old one
            // without registering again.
            activityCallback = activityTrackingCallback;

            if (pendingIntent != null) {
                Log.d(TAG, "Transitions Api already registered.");
                return;
            }

            // Activity is reported when a user STARTS driving, cycling, running, walking or becomes STILL.
            final List<ActivityTransition> transitions = CollectionsKt.listOf(
                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.IN_VEHICLE)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build(),

                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.ON_BICYCLE)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build(),

                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.RUNNING)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build(),

                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.STILL)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build(),

                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.WALKING)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build()
            );
            final ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

            ActivityRecognitionClient client = ActivityRecognition.getClient(context);
            PendingIntent transitionsIntent = createPendingIntent(context);
            // Stored before the request completes, so a second start during the pending call
            // already sees a registration; TransitionFailureListener clears it if the call fails.
            pendingIntent = transitionsIntent;
            Task task = client.requestActivityTransitionUpdates(request, transitionsIntent);

            // The listeners only log and, on failure, reset pendingIntent; the caller is not told
            // the outcome.
            task.addOnSuccessListener(TransitionRegisteredListener.INSTANCE).addOnFailureListener(TransitionFailureListener.INSTANCE);
        }

        public void stopActivityTracking(final Context context) {
            // Without permission it returns before removal, so the callback and PendingIntent are
            // left as they were.
            if (!hasActivityPermission(context)) {
                return;
            }

            ActivityRecognitionClient activityTransitionClient = ActivityRecognition.getClient(context);
            if (pendingIntent != null) {
                activityTransitionClient.removeActivityTransitionUpdates(pendingIntent);
            }

            // Clearing both lets the next startActivityTracking register afresh.
            activityCallback = null;
            pendingIntent = null;
        }

        /**
         * Values handed to the callback: the first five match the requested ENTER transitions, and
         * UNKNOWN covers every other event.
         */
        public enum UserActivity {
            IN_VEHICLE,
            ON_BICYCLE,
            RUNNING,
            STILL,
            WALKING,
            UNKNOWN
        }
    }
}
