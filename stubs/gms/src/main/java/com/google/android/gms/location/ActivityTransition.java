package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' activity recognition: an activity entered or left.
 */
public final class ActivityTransition {
    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private final int activityType;
    private final int transitionType;

    ActivityTransition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public static final class Builder {
        /**
         * Unset fields default here to UNKNOWN and ENTER; Play services' build() throws
         * IllegalStateException when either type is unset.
         */
        private int activityType = DetectedActivity.UNKNOWN;
        private int transitionType = ACTIVITY_TRANSITION_ENTER;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        public ActivityTransition build() {
            return new ActivityTransition(activityType, transitionType);
        }
    }
}
