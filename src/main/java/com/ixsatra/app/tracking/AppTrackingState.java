/*
 * Holds six immutable flags describing the app's situation and derives from them whether location
 * tracking should run and whether travel should be tracked. isTrackingActive needs the feature
 * flag plus at least one of active jobs, travelling or clocked in, and shouldTrackTravel
 * additionally needs travelling. Instances pass between components as a Parcelable and have value
 * equality and hashing over all six fields.
 */
package com.ixsatra.app.tracking;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * This is a simple data class that sums the current state of the app to determine if
 * tracking should be active or not.
 */
public final class AppTrackingState implements Parcelable {
    /**
     * Parcelable requires a public static field named CREATOR; it rebuilds instances through the
     * Parcel constructor.
     */
    public static final CREATOR CREATOR = new CREATOR();

    private final boolean locationTrackingFeatureFlag;
    private final boolean hasActiveJobs;
    private final boolean hasScheduledJobs;
    private final boolean isTravelling;
    /**
     * Not consulted by isTrackingActive; LocationTracker checks it separately through
     * getHasLocationPermission.
     */
    private final boolean hasLocationPermission;
    private final boolean isClockedIn;

    public AppTrackingState(boolean locationTrackingFeatureFlag, boolean hasActiveJobs, boolean hasScheduledJobs,
            boolean isTravelling, boolean hasLocationPermission, boolean isClockedIn) {
        this.locationTrackingFeatureFlag = locationTrackingFeatureFlag;
        this.hasActiveJobs = hasActiveJobs;
        this.hasScheduledJobs = hasScheduledJobs;
        this.isTravelling = isTravelling;
        this.hasLocationPermission = hasLocationPermission;
        this.isClockedIn = isClockedIn;
    }

    public final boolean getHasLocationPermission() {
        return this.hasLocationPermission;
    }

    /**
     * Tracking should only be used when location tracking is enabled and:
     * - user is clocked in for work,
     * - user has active jobs or
     * - user is travelling
     */
    public final boolean isTrackingActive() {
        // Logs only the reasons that are true; the feature flag is not part of the message, so the
        // log can list reasons while the result is still false.
        Log.d("AppTrackingState", "Track reasons: " + ""
                + (this.hasActiveJobs ? "hasActiveJobs " : "") + ""
                + (this.isTravelling ? "isTravelling " : "") + ""
                + (this.isClockedIn ? "isClockedIn" : "")
        );

        // Example: flag true, hasActiveJobs false, isTravelling false, isClockedIn true gives
        // true; the same with the flag false gives false whatever the other flags are.
        return this.locationTrackingFeatureFlag &&
                (this.hasActiveJobs || this.isTravelling || this.isClockedIn);
    }

    public final boolean shouldTrackTravel() {
        // Travel alone is not enough: with the feature flag off, isTrackingActive is false and so
        // is this.
        return this.isTrackingActive() && this.isTravelling;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each flag takes one byte, 1 for true; the order here must match the read order in the
        // Parcel constructor.
        parcel.writeByte(this.locationTrackingFeatureFlag ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.hasActiveJobs ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.hasScheduledJobs ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.isTravelling ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.hasLocationPermission ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.isClockedIn ? (byte) 1 : (byte) 0);
    }

    public AppTrackingState(Parcel parcel) {
        // Java evaluates arguments left to right, so the six reads fill the constructor parameters
        // in the same order writeToParcel wrote them.
        this(parcel.readByte() != 0, parcel.readByte() != 0, parcel.readByte() != 0, parcel.readByte() != 0, parcel.readByte() != 0, parcel.readByte() != 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        // The same instance is equal at once; otherwise the other object must be an
        // AppTrackingState with all six flags equal, and null or any other type gives false.
        if (this != other) {
            if (other instanceof AppTrackingState) {
                AppTrackingState trackingState = (AppTrackingState) other;
                if (this.locationTrackingFeatureFlag == trackingState.locationTrackingFeatureFlag &&
                        this.hasActiveJobs == trackingState.hasActiveJobs &&
                        this.hasScheduledJobs == trackingState.hasScheduledJobs &&
                        this.isTravelling == trackingState.isTravelling &&
                        this.hasLocationPermission == trackingState.hasLocationPermission &&
                        this.isClockedIn == trackingState.isClockedIn)
                {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Each flag counts as 0 or 1 in a base-31 polynomial; with all six true the running value
        // goes 1, 32, 993, 30784, 954305, 29583456.
        int result = this.locationTrackingFeatureFlag ? 1 : 0;
        result = result * 31 + (this.hasActiveJobs ? 1 : 0);
        result = result * 31 + (this.hasScheduledJobs ? 1 : 0);
        result = result * 31 + (this.isTravelling ? 1 : 0);
        result = result * 31 + (this.hasLocationPermission ? 1 : 0);
        result = result * 31 + (this.isClockedIn ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AppTrackingState(locationTrackingFeatureFlag=" + this.locationTrackingFeatureFlag + ", hasActiveJobs=" + this.hasActiveJobs + ", hasScheduledJobs=" + this.hasScheduledJobs + ", isTravelling=" + this.isTravelling + ", hasLocationPermission=" + this.hasLocationPermission + ", isClockedIn=" + this.isClockedIn + ")";
    }

    public static final class CREATOR implements Parcelable.Creator<AppTrackingState> {
        private CREATOR() {
        }

        @Override
        public AppTrackingState createFromParcel(Parcel parcel) {
            return new AppTrackingState(parcel);
        }

        @Override
        public AppTrackingState[] newArray(int size) {
            // Returns an array of nulls of the requested size for Parcel to fill.
            return new AppTrackingState[size];
        }
    }
}
