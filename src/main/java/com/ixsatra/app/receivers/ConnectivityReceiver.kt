/*
 * Listens for the connectivity-change broadcast and, only while location tracking is enabled in
 * the settings, checks whether the device is online. Online requires both that the active network
 * reports internet capability and that the network info in the broadcast extras says connected;
 * only then are the last location send time and the current time read.
 */
package com.ixsatra.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.ixsatra.app.FAApplication
import java.util.Date

/**
 * BroadcastReceiver that does something when the connectivity changes.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val settings = FAApplication.getSettings()

        // Do we need to sync location?
        if (!settings.isLocationTracking) {
            return
        }

        if (intent?.action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            val extras = intent?.extras

            val netInfo = extras?.get(ConnectivityManager.EXTRA_NETWORK_INFO) as NetworkInfo

            val reason = netInfo.reason

            val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // isConnected is null when there is no active network or it has no capabilities, so
            // the comparison with true treats that as offline.
            val isConnected = connectivityManager.let {
                it.getNetworkCapabilities(it.activeNetwork)
            }?.run {
                this.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }

            if (isConnected == true && netInfo.isConnected) {
                val lastLocationUpdateTime = FAApplication.getSettings().locationLastTimeSent

                val nowTime = Date().time
            }
        }
    }
}
