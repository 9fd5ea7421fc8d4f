/*
 * Runs location tracking in a foreground service, driven by intents from the static
 * updateTrackingMode. That method runs when it is called directly or when a successful sync
 * arrives through onSyncEvent. It gathers the feature flag, slot, permission and clock-in state
 * into an AppTrackingState and sends it in a start intent. onStartCommand puts the service in the
 * foreground, reads the state, and switchTrackingMode either starts the tracker or schedules a
 * stop after 100 ms. The lazily built tracker hands each location to TrackingUtils and
 * FAApplication and reports status text that is shown in the notification. The companion's running
 * flag lets a disabled flag still reach a service that is running.
 */
package com.ixsatra.app.tracking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ixsatra.app.FAApplication
import com.ixsatra.app.FAConstants
import com.ixsatra.app.R
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.db.stores.TimeSlotDbStore
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.ui.AuthWebActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Foreground service that runs a [LocationTracker] and shows its status in a notification.
 */
class LocationTrackingService : Service() {
    /**
     * Holds the latest tracker status so that any rebuilt notification shows it, including the one
     * posted by startForeground.
     */
    private var statusText = ""

    /** The delayed stop that is pending, if any. */
    private var pendingStop: Job? = null

    /**
     * Created on the first startTracking or stopTracking call, so a stop on a never-started
     * service builds a tracker before stopping it.
     */
    private val tracker: LocationTracker by lazy {
        LocationTracker(
            applicationContext,
            { locationData ->
                GlobalScope.launch(Dispatchers.IO) {
                    TrackingUtils.companion.sendLocation(applicationContext, locationData)
                    FAApplication.setCurrentLocation(locationData)
                }
            },
            { newStatusText ->
                statusText = newStatusText
                // The status text is stored before the notification is rebuilt, because
                // updateNotificationText reads the field.
                updateNotificationText()
            }
        )
    }


    companion object {
        /**
         * Shared by all instances; set in onStartCommand and cleared in onDestroy.
         */
        private var running: Boolean = false

        @JvmStatic
        fun updateTrackingMode(reason: String) {
            Log.d(TAG, "updateTrackingMode($reason)")
            try {
                // Returns before any intent is sent, so a running service is not told to stop when
                // settings are incomplete.
                if (!FAApplication.isSettingsComplete()) {
                    Log.d(TAG, "Location Tracking disabled: No user logged in")
                    return
                }

                val context = FAApplication.getAppContext()
                val settings = FAApplication.getSettings()
                val locationTrackingEnabled = settings.isLocationTracking

                // Stop here only when the flag is off and the service is not running;
                // a running service still receives the new state
                if (!locationTrackingEnabled && !running) {
                    Log.d(TAG, "Location Tracking disabled: Feature Flag turned off")
                    return
                }

                val slots = FaDataStores.getInstance().timeSlotStore
                // Slot states: 3 active, substate 16 travelling; a slot covering this moment is scheduled now.
                val hasActiveJobs = slots.getStats(3, TimeSlotDbStore.TimespanFilterSlots.ALL).state3 > 0
                val hasScheduledJobs = slots.hasJobsNow()
                val isTravelling = slots.hasSubstate16()

                // Check if any location permission is granted
                val fineLocationGranted = ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                val coarseLocationGranted = ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                // Either fine or coarse permission counts as having location permission.
                val hasLocationPermission = fineLocationGranted || coarseLocationGranted

                val clockRecords = FaDataStores.getInstance().timeEntryStore
                val isClockedIn = clockRecords.isClockedIn

                // Create state object with all necessary flags
                val appTrackingState = AppTrackingState(
                    locationTrackingEnabled,
                    hasActiveJobs,
                    hasScheduledJobs,
                    isTravelling,
                    hasLocationPermission,
                    isClockedIn
                )
                // Create intent to start the appropriate action
                val serviceIntent = Intent(context, LocationTrackingService::class.java)
                // Sent as a Parcelable extra and read back in onStartCommand.
                serviceIntent.putExtra(EXTRA_STATE, appTrackingState)

                // The platform requires a service started this way to call startForeground
                // promptly, which onStartCommand does first.
                ContextCompat.startForegroundService(context, serviceIntent)
            }
            catch (e: Exception) {
                // Any failure, including a refused service start, is only logged. The caller sees
                // no error.
                Log.e(TAG, "Encountered unexpected error while trying to toggle location tracking", e)
            }
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        fun onSyncEvent(event: SyncService.SyncMessage) {
            // ASYNC delivery runs on a background thread, so the database reads in
            // updateTrackingMode stay off the main thread; other sync events are ignored.
            if (event.event == FAConstants.SYNC_EVENT.SYNC_SUCCESS) {
                Log.d(TAG, "onSyncEvent()")
                updateTrackingMode("SYNC_SUCCESS")
            }
        }

        private const val TAG: String = "LocationTrackingService"

        private const val EXTRA_STATE: String = "EXTRA_STATE"
    }

    override fun onDestroy() {
        // Lets updateTrackingMode skip the start intent again when the feature flag is off.
        running = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        // Runs before the state is read, so even an inactive state makes the service foreground
        // for about 100 ms before it stops.
        startForegroundIfNeeded()

        // A START_STICKY restart delivers a null intent, so state is null and the stop path is
        // taken.
        val state: AppTrackingState? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(EXTRA_STATE, AppTrackingState::class.java)
        } else {
            @Suppress("DEPRECATION") intent?.getParcelableExtra(EXTRA_STATE)
        }
        return switchTrackingMode(state)
    }


    //region private methods ============================

    override fun onBind(intent: Intent?): IBinder? {
        // Binding is not supported; the service is only started.
        return null
    }

    private fun buildNotification(statusText: String): Notification {
        val channelId: String = "TrackingService"
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(applicationContext, channelId)
        builder.setContentTitle(statusText)
        builder.setSmallIcon(R.drawable.notification_icon)
        builder.setColor(getColor(R.color.colorPrimary))

        val intent: Intent = Intent(applicationContext, AuthWebActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; tapping the
        // notification opens AuthWebActivity.
        val flag = PendingIntent.FLAG_IMMUTABLE
        val pendingIntent: PendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, flag)
        builder.setContentIntent(pendingIntent)

        return builder.build()
    }

    private fun startForegroundIfNeeded() {
        // Below Android O, no channel is created and startForeground is never called.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channelId: String = "TrackingService"
            val channel: NotificationChannel =
                NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_NONE)

            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)

            val notification = buildNotification(statusText)
            // Uses the same id as notify in updateNotificationText, so status updates replace this
            // notification.
            startForeground(102, notification)
            Log.d(TAG, "startForegroundIfNeeded()")
        }
    }

    private fun startTracking(state: AppTrackingState) {
        Log.d(TAG, "startTracking()")
        tracker.start(state)
    }

    private fun stopTracking() {
        Log.d(TAG, "stopTracking()")
        tracker.stop()
        // stopSelf ends the service, and onDestroy then clears running.
        stopSelf()
    }

    private fun switchTrackingMode(state: AppTrackingState?): Int {
        // An active state cancels any pending stop, so an inactive intent followed within 100 ms
        // by an active one keeps the service alive.
        return if (state != null && state.isTrackingActive) {
            pendingStop?.cancel()
            pendingStop = null
            startTracking(state)
            // START_STICKY asks the system to restart the service after it is killed;
            // START_NOT_STICKY does not.
            START_STICKY
        } else {
            pendingStop?.cancel()
            // A second inactive intent cancels the earlier timer and starts a new 100 ms wait, so
            // only the last stop runs.
            pendingStop = GlobalScope.launch(Dispatchers.Main) {
                delay(100L)
                stopTracking()
            }
            START_NOT_STICKY
        }
    }

    private fun updateNotificationText() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val manager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notification = buildNotification(statusText)
            // Below Android O, status changes update statusText but no notification is posted.
            manager.notify(102, notification)

            Log.d(TAG, "updateNotificationText() $statusText")
        }
    }
    //endregion
}
