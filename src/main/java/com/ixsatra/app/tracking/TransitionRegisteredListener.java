/*
 * Success listener for the transitions registration that only logs; the PendingIntent stored
 * before the request stays as the registration marker.
 */
package com.ixsatra.app.tracking;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

final class TransitionRegisteredListener implements OnSuccessListener<Void> {
    public static final TransitionRegisteredListener INSTANCE = new TransitionRegisteredListener();

    @Override
    public final void onSuccess(Void aVoid) {
        Log.d("ActivityDetectionBroadcastReceiver", "Transitions Api was successfully registered.");
    }
}
