package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' activity recognition: the transitions carried by the
 * broadcast the client sends (as extras of the intent).
 */
public final class ActivityTransitionResult {
    static final String EXTRA_TYPES = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPES";
    static final String EXTRA_TRANSITIONS = "com.google.android.gms.location.EXTRA_TRANSITION_TYPES";
    static final String EXTRA_TIMES = "com.google.android.gms.location.EXTRA_ELAPSED_REALTIME_NANOS";

    private final List<ActivityTransitionEvent> events;

    /**
     * Play services rejects a null list and events out of time order; this stub keeps the list as
     * given, unchecked.
     */
    public ActivityTransitionResult(List<ActivityTransitionEvent> events) {
        this.events = events;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] transitions = intent.getIntArrayExtra(EXTRA_TRANSITIONS);
        long[] times = intent.getLongArrayExtra(EXTRA_TIMES);
        List<ActivityTransitionEvent> events = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            events.add(new ActivityTransitionEvent(types[i], transitions[i], times[i]));
        }
        return new ActivityTransitionResult(events);
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return events;
    }

    void putInto(Intent intent) {
        int[] types = new int[events.size()], transitions = new int[events.size()];
        long[] times = new long[events.size()];
        for (int i = 0; i < events.size(); i++) {
            types[i] = events.get(i).getActivityType();
            transitions[i] = events.get(i).getTransitionType();
            times[i] = events.get(i).getElapsedRealTimeNanos();
        }
        intent.putExtra(EXTRA_TYPES, types).putExtra(EXTRA_TRANSITIONS, transitions).putExtra(EXTRA_TIMES, times);
    }
}
