/*
 * Failure listener for the transitions registration: it clears the stored PendingIntent so a later
 * startActivityTracking registers again, then logs the exception.
 */
package com.ixsatra.app.tracking;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

final class TransitionFailureListener implements OnFailureListener {
    public static final TransitionFailureListener INSTANCE = new TransitionFailureListener();

    @Override
    public final void onFailure(Exception it) {
        ActivityDetectionBroadcastReceiver.setPendingIntent(null);
        Log.d("ActivityDetectionBroadcastReceiver", "Transitions Api could NOT be registered: " + it);
    }
}
