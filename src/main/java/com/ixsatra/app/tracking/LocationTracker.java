/*
 * Turns an AppTrackingState, the latest detected user activity and a short history of fixes into a
 * tracking mode, and keeps the fused location provider registered to match that mode. start stores
 * the state, resolves the mode and subscribes to activity transitions; each activity event and
 * each location result feeds back into updateTrackingMode, which re-registers location updates
 * only when the mode changes. Every fix goes to the location callback and into lastLocations, from
 * which isMovingFast estimates speed. Status strings go out through the status callback whenever
 * updates are requested or dropped, and stop clears the state and unsubscribes from both sources.
 */
package com.ixsatra.app.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.ixsatra.app.R;
import com.ixsatra.app.tracking.ActivityDetectionBroadcastReceiver.Companion.UserActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import kotlin.math.MathKt;
import kotlin.Unit;

/**
 * This class manages tracking starting and stopping and calling a callback for every recorded
 * position.
 *
 * # How it works
 * We use different tracking modes depending on the state of the app.
 * Tracking only takes place when tracking is active for the app state and location permission
 * is granted.
 * Tracking is intensive when the user is travelling, is detected in a vehicle or when the recent
 * positions show a speed above 5.5 km/h; otherwise it is relaxed.
 */
public final class LocationTracker extends LocationCallback {
    /**
     * UNDEFINED is only the initial value, so the first updateTrackingMode always counts as a
     * change and registers or removes updates.
     */
    enum TrackingMode {
        UNDEFINED, NO_TRACKING, RELAXED_TRACKING, INTENSIVE_TRACKING;
    }

    private final Context context;
    private final Function1<Location, Unit> locationCallback;
    private final Function1<String, Unit> statusTextCallback;
    private TrackingMode trackingMode;
    /**
     * Null before start and after stop; a null state resolves to NO_TRACKING.
     */
    private AppTrackingState trackingState;
    private final FusedLocationProviderClient fusedLocationClient;
    /**
     * Only IN_VEHICLE affects the mode; any later activity replaces it, so leaving a vehicle
     * removes that reason for intensive tracking.
     */
    private UserActivity userActivity;
    /**
     * Fixes kept for speed estimation, oldest first as appended by recordLocation; null until the
     * first fix arrives.
     */
    private List<? extends Location> lastLocations;

    public LocationTracker(final Context context,
                    final Function1<? super Location, Unit> locationCallback,
                    final Function1<? super String, Unit> statusTextCallback)
    {
        this.context = context;
        this.locationCallback = (Function1) locationCallback;
        this.statusTextCallback = (Function1) statusTextCallback;

        this.trackingMode = TrackingMode.UNDEFINED;

        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        this.userActivity = UserActivity.UNKNOWN;
    }

    private final void updateTrackingMode() {
        final AppTrackingState trackingState = this.trackingState;

        // Tracking will only happen if tracking is active for the app state and location permission is granted

        TrackingMode newMode;
        if (trackingState != null && trackingState.isTrackingActive()
                && trackingState.getHasLocationPermission())
        {
            // Intensive when the state asks for travel tracking, the last activity was IN_VEHICLE,
            // or isMovingFast reports more than 5.5 km/h; isMovingFast runs only when the first
            // two are false.
            if (trackingState.shouldTrackTravel()
                    || this.userActivity == UserActivity.IN_VEHICLE
                    || this.isMovingFast())
            {
                newMode = TrackingMode.INTENSIVE_TRACKING;
            }
            else {
                newMode = TrackingMode.RELAXED_TRACKING;
            }
        }
        else {
            newMode = TrackingMode.NO_TRACKING;
        }

        // if tracking mode is different, update it and restart location tracking with new mode

        if (newMode != this.trackingMode) {
            Log.d("LocationTracker", "updateTrackingModeBasedOnState() new tracking mode " + newMode.name());
            this.trackingMode = newMode;

            // A changed mode re-registers with the new request; an unchanged mode leaves the
            // current registration alone.
            this.requestLocationUpdates();
        } else {
            Log.d("LocationTracker", "updateTrackingModeBasedOnState() tracking mode will not change " + this.trackingMode.name());
        }
    }

    private final LocationRequest createLocationRequest() {
        LocationRequest request = null;
        switch (this.trackingMode)
        {
            case RELAXED_TRACKING:
                request = LocationRequest.create();
                // Relaxed asks for a fix every 20 minutes (1,200,000 ms) and accepts them as often
                // as every 5 minutes (300,000 ms).
                request.setInterval(1000L * 60L * 20L);
                request.setFastestInterval(MathKt.roundToLong(1000.0F * 60.0F * 5.0F));
                request.setPriority(100);
                break;
            case INTENSIVE_TRACKING:
                request = LocationRequest.create();
                // Intensive asks every 5 minutes (300,000 ms) and accepts fixes as often as every
                // 75 seconds; the priority matches relaxed, so only the intervals differ.
                request.setInterval(1000L * 60L * 5L);
                request.setFastestInterval(MathKt.roundToLong(75000.0F));
                request.setPriority(100);

                break;
            case UNDEFINED:
            // No request is built, and the null result makes requestLocationUpdates remove updates
            // instead.
            case NO_TRACKING:
                break;
        }

        return request;
    }

    private final boolean isMovingFast() {
        List locations = this.lastLocations;

        if (locations == null) {
            locations = CollectionsKt.emptyList();
        }

        Iterator iterator = locations.iterator();
        // Timestamps are collected so the span from oldest to newest can be taken, independent of
        // list order.
        List<Long> times = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(locations, 10));

        while (iterator.hasNext()) {
            times.add(((Location) iterator.next()).getTime());
        }

        Long newest = CollectionsKt.maxOrNull(times);

        long newestTime = newest != null ? (long) newest : 0L;
        Long oldest = CollectionsKt.minOrNull(times);

        long oldestTime = oldest != null ? (long) oldest : 0L;
        long timeDifference = newestTime - oldestTime;
        // Needs at least two fixes spanning more than 1 minute and less than 60 minutes; otherwise
        // speed is not estimated and the result is false.
        if (locations.size() >= 2 && timeDifference > (long) (1000 * 60) && timeDifference < (long) (1000 * 60 * 60)) {
            ArrayList<Float> distances = new ArrayList<>();
            Location previousLocation = null;

            for (Location currentLocation : (List<Location>) locations) {
                if (previousLocation != null) {
                    // Path length is summed between consecutive fixes in list order, so a detour
                    // counts in full rather than only the straight line from first to last.
                    distances.add(currentLocation.distanceTo(previousLocation));
                }
                previousLocation = currentLocation;
            }

            // Kilometres divided by hours: fixes at 0, 2 and 4 minutes with 200 m between each
            // give 0.4 km over 240,000 ms, or 0.0667 h, about 6 km/h, which is above 5.5 and
            // counts as fast.
            float speedKmh = CollectionsKt.sumOfFloat(distances) / 1000.0F / (timeDifference / 60.0F / 60.0F / 1000.0F);
            boolean fastEnough;

            if (speedKmh > 5.5D) {
                fastEnough = true;
                Log.d("LocationTracker", "speed: YES. From " + locations.size() + " locations got " + speedKmh + " km/h");
            } else {
                fastEnough = false;
                Log.d("LocationTracker", "speed: too slow. From " + locations.size() + " locations got " + speedKmh + " km/h");
            }

            return fastEnough;
        } else {
            Log.d("LocationTracker", "speed: time is not in correct range - " + timeDifference);
            return false;
        }
    }

    private final void recordLocation(Location location) {
        // Thresholds are measured from the new fix's time, not the device clock; the comparisons
        // below are strict, so a fix exactly 15 or 60 minutes old is dropped.
        long threshold15min = location.getTime() - (long) (1000 * 15 * 60);
        long threshold60min = location.getTime() - (long) (1000 * 60 * 60);
        List locations = this.lastLocations;
        if (locations == null) {
            locations = CollectionsKt.emptyList();
        }

        ArrayList recentLocations = new ArrayList();
        Iterator<Location> iterator = locations.iterator();

        while (iterator.hasNext()) {
            Object element = iterator.next();

            if (((Location) element).getTime() > threshold15min) {
                recentLocations.add(element);
            }
        }

        // Example: earlier fixes at -30, -20 and -10 minutes and a new one at 0 leave only one fix
        // in the 15-minute window, so the last four from the hour (all three) are kept and the new
        // one is appended, giving four fixes spanning 30 minutes.
        ArrayList lastHourLocations = new ArrayList();
        iterator = locations.iterator();

        while (iterator.hasNext()) {
            Object element = iterator.next();

            if (((Location) element).getTime() > threshold60min) {
                lastHourLocations.add(element);
            }
        }

        // Keep the locations of the last 15 minutes, or at most 4 of the last hour if there are fewer than 2
        this.lastLocations = CollectionsKt.plus((List) (recentLocations.size() < 2 ? CollectionsKt.takeLast((List) lastHourLocations, 4) : (List) recentLocations), location);
    }

    @SuppressLint({"MissingPermission"})
    private final void requestLocationUpdates() {
        final LocationRequest locationRequest = this.createLocationRequest();
        final AppTrackingState currentState = this.trackingState;

        // Both a missing permission and a null request (NO_TRACKING or UNDEFINED) take the else
        // branch, which removes updates and reports the missing-permission status text.
        if (currentState != null && currentState.getHasLocationPermission() && locationRequest != null) {
            Log.d("LocationTracker", "requestLocationUpdates() requesting");

            // Removing first drops the registration made for the previous mode before this object
            // is registered with the new request.
            this.fusedLocationClient.removeLocationUpdates(this);
            this.fusedLocationClient.requestLocationUpdates(locationRequest, this, null);

            String statusText;
            Function1<String, Unit> callback;

            // Any mode reaching this point other than intensive is relaxed, since the other two
            // produce no request.
            if (this.trackingMode == TrackingMode.INTENSIVE_TRACKING) {
                callback = this.statusTextCallback;
                statusText = this.context.getString(R.string.location_tracking_intensive);
                callback.invoke(statusText);
            } else {
                callback = this.statusTextCallback;
                statusText = this.context.getString(R.string.location_tracking_relaxed);
                callback.invoke(statusText);
            }
        } else {
            this.fusedLocationClient.removeLocationUpdates(this);

            Function1<String, Unit> callback = this.statusTextCallback;
            String statusText = this.context.getString(R.string.location_tracking_missing_permission);
            callback.invoke(statusText);

            Log.d("LocationTracker", "requestLocationUpdates() no permissions");
        }
    }

    private final void stopLocationUpdates() {
        this.fusedLocationClient.removeLocationUpdates(this);

        Log.d("LocationTracker", "stopLocationUpdates()");
    }

    private final void requestActivityRecognition() {
        Log.d("LocationTracker", "requestActivityRecognition()");

        // Adapts to the Kotlin function type the receiver expects; each call stores the activity
        // and re-evaluates the mode.
        final class UserActivityCallback extends Lambda implements Function1 {
            public final void onUserActivity(UserActivity activity) {
                Log.d("LocationTracker", "got new activity, will check if tracking needs updating");
                userActivity = activity;
                updateTrackingMode();
            }

            @Override
            public Object invoke(Object value) {
                onUserActivity((UserActivity) value);
                return Unit.INSTANCE;
            }

            UserActivityCallback() {
                super(1);
            }
        }

        // If a registration already exists, this only swaps in the new callback.
        ActivityDetectionBroadcastReceiver.Companion.startActivityTracking(this.context, new UserActivityCallback());
    }

    private final void stopActivityRecognition() {
        Log.d("LocationTracker", "stopActivityRecognition()");
        ActivityDetectionBroadcastReceiver.Companion.stopActivityTracking(this.context);
    }

    public final void start(AppTrackingState trackingState) {
        Log.d("LocationTracker", "start()");
        // The state is stored before the mode update so updateTrackingMode sees it; activity
        // recognition starts afterwards and may change the mode again later.
        this.trackingState = trackingState;
        this.updateTrackingMode();
        this.requestActivityRecognition();
    }

    /**
     * Skipped when already in NO_TRACKING with no tracking state; a tracker that never left UNDEFINED still runs the
     * teardown. Clearing trackingState makes any later mode update resolve to NO_TRACKING.
     */
    public final void stop() {
        Log.d("LocationTracker", "stop()");

        if (this.trackingState != null || this.trackingMode != TrackingMode.NO_TRACKING) {
            this.trackingState = null;
            this.trackingMode = TrackingMode.NO_TRACKING;

            this.stopActivityRecognition();
            this.stopLocationUpdates();
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        Log.d("LocationTracker", "onLocationResult()");

        // getLastLocation is the newest fix in the batch; older fixes delivered in the same result
        // are not recorded.
        Location location = locationResult.getLastLocation();
        if (location != null) {
            this.locationCallback.invoke(location);
            // Recorded before the mode update so isMovingFast includes this fix, letting a fast
            // fix switch straight to intensive mode.
            this.recordLocation(location);
            this.updateTrackingMode();
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
