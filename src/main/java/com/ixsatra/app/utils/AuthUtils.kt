/*
 * Signs the user out locally and opens the sign-in screen for a given auth server.
 * resetAndAuthenticate clears stored data only when settings are complete, then always calls
 * startAuthentication. startAuthentication saves the server address and launches the sign-in
 * activity in a fresh task.
 */
package com.ixsatra.app.utils

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.ixsatra.app.FAApplication
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.maps.GeocodeCache
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.tracking.LocationTrackingService
import com.ixsatra.app.ui.AuthWebActivity
import java.io.File

/**
 * Works on the files directory beside the external cache directory: it removes files whose names
 * start with changeset or TrackingWorker, and the AcmeApp and Movies folders.
 */
fun clearCachedFiles() {
    val context = FAApplication.getContext()
    (context.externalCacheDir?.parent + "/files").apply {
        FileUtils.deleteFilesWithPrefix(this, "changeset")
        FileUtils.deleteFilesWithPrefix(this, "TrackingWorker")
        FileUtils.deleteRecursively(File("$this/AcmeApp"))
        FileUtils.deleteRecursively(File("$this/Movies"))
    }
}

fun resetAndAuthenticate(authUrl: String){
    val context = FAApplication.getContext()
    if (FAApplication.isSettingsComplete()) {
        // Both services are stopped before any stored data is cleared.
        context.stopService(Intent(context, LocationTrackingService::class.java))
        context.stopService(Intent(context, SyncService::class.java))
        clearCachedFiles()
        context.getSharedPreferences(GeocodeCache.preferencesName,
            Context.MODE_PRIVATE).edit().clear().apply()
        FAApplication.getTempStorage().resetAll()
        FAApplication.getSettings().resetToDefaults()
        FaDataStores.getInstance().resetAll()

        // Clear all notifications
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()

        // Delete the app's private files
        context.applicationContext.fileList().forEach { fileName ->
            context.deleteFile(fileName)
        }

        // Remove the cache directory
        context.cacheDir.deleteRecursively()
        // This is written after the settings were reset to defaults, so the reset above cannot
        // overwrite it.
        FAApplication.getSettings().putBooleanSettingSync("first_sync", true)
        SyncUtils.initialSync.resetProgress()
        FAApplication.clearSyncService()
        SyncUtils.clearSyncService()
    }
    startAuthentication(authUrl)
}

fun startAuthentication(authUrl: String){
    val context = FAApplication.getContext()
    val settings = FAApplication.getSettings()
    settings.authUrl = authUrl

    context.startActivity(Intent(context, AuthWebActivity::class.java).apply {
        // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TASK removes the
        // task's existing activities so Back does not return to them.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    })
}
