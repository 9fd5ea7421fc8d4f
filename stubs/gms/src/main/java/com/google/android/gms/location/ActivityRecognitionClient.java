package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' activity recognition (a device service Robolectric lacks).
 * It keeps the registered requests; {@link #onTransitions} is where the device's detected
 * transitions come in: each registration that asked for some of them is sent them through its
 * PendingIntent, as extras that ActivityTransitionResult reads back.
 */
public class ActivityRecognitionClient {
    private static final Map<PendingIntent, ActivityTransitionRequest> registrations = new HashMap<>();
    private final Context context;

    ActivityRecognitionClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        synchronized (registrations) {
            registrations.put(pendingIntent, request);
        }
        return Task.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        synchronized (registrations) {
            registrations.remove(pendingIntent);
        }
        return Task.forResult(null);
    }

    /** The device detected these transitions: delivers them to every registration wanting them. */
    public static void onTransitions(Context context, ActivityTransitionEvent... events) throws PendingIntent.CanceledException {
        Map<PendingIntent, ActivityTransitionRequest> current;
        synchronized (registrations) {
            current = new HashMap<>(registrations);
        }
        for (Map.Entry<PendingIntent, ActivityTransitionRequest> registration : current.entrySet()) {
            List<ActivityTransitionEvent> wanted = new ArrayList<>();
            for (ActivityTransitionEvent event : events) {
                if (registration.getValue().wants(event)) {
                    wanted.add(event);
                }
            }
            if (!wanted.isEmpty()) {
                Intent fillIn = new Intent();
                new ActivityTransitionResult(wanted).putInto(fillIn);
                registration.getKey().send(context, 0, fillIn);
            }
        }
    }
}
