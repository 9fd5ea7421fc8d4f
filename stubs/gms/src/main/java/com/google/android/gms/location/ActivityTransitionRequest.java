package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' activity recognition: the transitions to be told of.
 */
public final class ActivityTransitionRequest {
    private final List<ActivityTransition> transitions;

    /**
     * This stub takes an empty list or duplicated transitions; Play services rejects both.
     */
    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = new ArrayList<>(transitions);
    }

    public List<ActivityTransition> getTransitions() {
        return transitions;
    }

    boolean wants(ActivityTransitionEvent event) {
        for (ActivityTransition transition : transitions) {
            if (transition.getActivityType() == event.getActivityType() && transition.getTransitionType() == event.getTransitionType()) {
                return true;
            }
        }
        return false;
    }
}
