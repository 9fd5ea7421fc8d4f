/*
 * Shows the job list and, when a detail pane is present, puts a job overview, map or
 * unavailable-time fragment in that pane; with a single pane the same events open separate
 * activities instead. The list and overview fragments report selection, filter, search and section
 * events through the listener methods, which read and write the shared Selected state and then
 * route. onPostInit installs the list, onCreate registers a connectivity receiver that onDestroy
 * unregisters, and every onResume clears the selection, may send the user to the initial sync
 * screen, switches Instabug on or off, and either requests an apid or registers the push token. A
 * result of 112 from the initial sync screen finishes this activity.
 */
package com.ixsatra.app.jobs

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.base.BaseActivityOld
import com.ixsatra.app.data.Selected
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.intents.IntentGeneratorKt.assetDetailsIntent
import com.ixsatra.app.intents.IntentGeneratorKt.assetListIntentForSlot
import com.ixsatra.app.intents.IntentGeneratorKt.crewIntent
import com.ixsatra.app.intents.IntentGeneratorKt.jobCustomerFragmentArgs
import com.ixsatra.app.intents.IntentGeneratorKt.jobCustomerIntent
import com.ixsatra.app.intents.IntentGeneratorKt.jobDetailsIntent
import com.ixsatra.app.intents.IntentGeneratorKt.jobOverviewFragmentArgs
import com.ixsatra.app.intents.IntentGeneratorKt.jobsMapIntent
import com.ixsatra.app.maps.JobsMapFragment
import com.ixsatra.app.receivers.ConnectivityReceiver
import com.ixsatra.app.ui.InitialSyncActivity
import com.ixsatra.app.ui.JobActivity
import com.ixsatra.app.ui.JobPricesActivity
import com.ixsatra.app.utils.Attachments
import com.ixsatra.app.utils.LogentriesUtils
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.SyncUtils
import com.ixsatra.app.utils.UIUtils
import com.instabug.library.Instabug

/**
 * Implements both fragment listener interfaces, so the list and overview fragments call back into
 * this activity rather than navigating themselves.
 */
class JobListActivity :
    BaseActivityOld(),
    JobListFragment.OnJobListListener,
    JobOverviewFragment.OnJobSectionSelectedListener {

    /**
     * Stays null until onPostInit runs, so the safe calls on it do nothing before then.
     */
    private var jobListFragment: JobListFragment? = null
    /**
     * Assigned and registered in onCreate and unregistered in onDestroy; reading it before
     * onCreate would throw.
     */
    private lateinit var connectivityReceiver: ConnectivityReceiver
    /**
     * Looked up by id in onCreate and replaceable through setTipCell; search open shows it and
     * search close hides it.
     */
    private var tipCell: View? = null
    /**
     * Checked in onActivityResult to pick out results from the initial sync screen started in
     * onResume.
     */
    private val initialSyncRequestCode = 1

    /**
     * A pending auth URL to switch to (kept in SyncUtils.pendingAuthUrl) makes onCreate show the
     * environment alert.
     */
    private val hasPendingAuthUrl: Boolean
        get() = SyncUtils.pendingAuthUrl != null

    override fun hasNavigationDrawer(): Boolean = true

    /**
     * Passes the two-pane flag under "args_two_pane" so the list fragment knows whether a detail
     * pane exists, then puts the list in main_container.
     */
    override fun onPostInit() {
        jobListFragment = JobListFragment()
        val bundle = Bundle()
        bundle.putBoolean("args_two_pane", isDetailPane())
        jobListFragment?.arguments = bundle
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.main_container, jobListFragment as Fragment)
            .commit()
    }

    /**
     * Acts only when both uuids are present and there is a detail pane; on a single pane a default
     * selection opens nothing.
     */
    override fun onDefaultJobSelected(timeSlotUuid: String?, jobUuid: String?) {
        if (timeSlotUuid != null && jobUuid != null) {
            if (isDetailPane()) {
                showJobOverview(timeSlotUuid, jobUuid)
            }
        }
    }

    /**
     * Two-pane layouts get a new map fragment built with both filters in detail_container;
     * otherwise the map activity is launched with the filters as extras.
     */
    override fun onJobFilterStateChanged(timeSpanFilter: Int, stateFilter: Int) {
        if (isDetailPane()) {
            val fragment = JobsMapFragment.newInstance(timeSpanFilter, stateFilter)
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.detail_container, fragment)
                .commit()
        } else {
            openJobsMap(timeSpanFilter, stateFilter)
        }
    }

    override fun onSearchOpened() {
        tipCell?.visibility = View.VISIBLE
    }

    override fun onSearchClosed() {
        tipCell?.visibility = View.GONE
    }

    /**
     * Re-routes only when the detail pane already holds a map, so a filter change never replaces
     * an overview or unavailable-time fragment with a map.
     */
    override fun onFilterChanged(timeSpanFilter: Int, stateFilter: Int) {
        if (!isDetailPane() || supportFragmentManager.findFragmentById(R.id.detail_container) !is JobsMapFragment) {
            return
        }
        onJobFilterStateChanged(timeSpanFilter, stateFilter)
    }

    override fun refreshData() {
        refreshJobList()
    }

    /**
     * Runs on every resume and after each list refresh, so the detail pane is emptied whenever the
     * selection ends up cleared.
     */
    private fun resetSelection() {
        Selected.clear()
        // showJobOverview(null, null) fails both stored checks, so it takes the branch that removes
        // any existing detail fragment rather than building an overview.
        if (isDetailPane() && Selected.selectedTimeSlot == null && Selected.selectedUuid == null) {
            showJobOverview(null, null)
        }
    }

    /**
     * Reads the current slot and job from Selected and launches the screen for the chosen section;
     * on a single pane it does nothing.
     */
    override fun onSectionSelected(section: Int) {
        if (!isDetailPane()) {
            return
        }

        // Stays null for the assets branch and for section values not listed, so no second launch
        // or slide animation follows for them.
        var target: Intent? = null
        val timeSlot = Selected.selectedTimeSlot
        val job = Selected.selectedJob

        when (section) {
            JobOverviewFragment.sectionDetails -> {
                val args = jobCustomerFragmentArgs(job, timeSlot?.uuid)
                target = jobDetailsIntent(this, args)
            }
            JobOverviewFragment.sectionCustomer -> {
                target = jobCustomerIntent(this)
                target.putExtras(jobOverviewFragmentArgs(job, timeSlot?.uuid))
            }
            JobOverviewFragment.sectionAssets -> {
                val assetList = timeSlot?.assets
                if (assetList != null && !assetList.isEmpty()) {
                    // Example: one asset opens its details directly; three assets open the slot's
                    // asset list; a null or empty list opens nothing.
                    if (assetList.size == 1) {
                        val asset = assetList[0]
                        startActivity(assetDetailsIntent(this, asset.uuid, timeSlot?.uuid))
                    } else {
                        val intent = assetListIntentForSlot(this, timeSlot?.uuid)
                        intent.putExtra("extra_drawer_enabled", false)
                        // Request code 1 equals initialSyncRequestCode, so this result passes
                        // through the same check in onActivityResult.
                        startActivityForResult(intent, 1)
                    }
                }
            }
            JobOverviewFragment.sectionCrew -> {
                target = crewIntent(this, null)
            }
            JobOverviewFragment.sectionTasks -> {
                target = Intent(this, JobActivity::class.java)
                target.putExtra("job_uuid", job?.uuid)
                target.putExtra("time_slot", timeSlot)
                // The ordinal of CellSelection from the ui package's JobOverviewFragment, not the
                // jobs one, is sent as "job_cell".
                target.putExtra("job_cell", com.ixsatra.app.ui.JobOverviewFragment.CellSelection.TASKS.ordinal)
            }
            JobOverviewFragment.sectionTimes -> {
                target = Intent(this, JobTimesActivity::class.java)
            }
            JobOverviewFragment.sectionCost -> {
                target = Intent(this, JobPricesActivity::class.java)
                target.putExtra("job_uuid", job?.uuid)
                target.putExtra("time_slot", timeSlot)
                target.putExtra("job_cell", com.ixsatra.app.ui.JobOverviewFragment.CellSelection.COST.ordinal)
            }
            JobOverviewFragment.sectionPrice -> {
                target = Intent(this, JobPricesActivity::class.java)
                target.putExtra("job_uuid", job?.uuid)
                target.putExtra("time_slot", timeSlot)
                target.putExtra("job_cell", com.ixsatra.app.ui.JobOverviewFragment.CellSelection.PRICE.ordinal)
            }
        }

        if (target != null) {
            startActivity(target)
            // Played only after a target intent was started.
            @Suppress("DEPRECATION")
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }

    /**
     * In two-pane mode both ids must be non-null, because the double-bang conversion throws on
     * null.
     */
    override fun onActivitySelected(uuid: String?, rowUuid: String?) {
        if (isDetailPane()) {
            showUnavailableTime(uuid!!, rowUuid!!)
        } else {
            val intent = Intent(this, UnavailableTimeActivity::class.java)
            intent.putExtra(UnavailableTimeActivity.UUID_EXTRA, uuid)
            intent.putExtra(UnavailableTimeActivity.ROW_UUID_EXTRA, rowUuid)
            startActivity(intent)
        }
    }

    /**
     * Example: (null, null) takes the ids from Selected; ("a", null) gets no fallback and fails
     * the second check, so nothing opens.
     */
    override fun onJobOpened(timeSlotUuid: String?, jobUuid: String?) {
        var resolvedTimeSlotUuid = timeSlotUuid
        var resolvedJobUuid = jobUuid
        // Without explicit uuids, fall back to the current selection
        if (resolvedTimeSlotUuid == null && resolvedJobUuid == null) {
            resolvedTimeSlotUuid = Selected.selectedTimeSlot?.uuid
            resolvedJobUuid = Selected.selectedJob?.uuid
        }
        if (resolvedTimeSlotUuid != null && resolvedJobUuid != null) {
            if (isDetailPane()) {
                showJobOverview(resolvedTimeSlotUuid, resolvedJobUuid)
            } else {
                openJobOverview(resolvedTimeSlotUuid, resolvedJobUuid)
            }
        }
    }

    /**
     * The selection is stored before the overview activity starts.
     */
    private fun openJobOverview(timeSlotUuid: String, jobUuid: String) {
        Selected.selectSlotAndJob(timeSlotUuid, jobUuid)
        startActivity(Intent(this, JobOverviewActivity::class.java))
    }

    /**
     * Both ids are checked against the local stores before Selected is updated and a fresh
     * overview fragment replaces the detail pane.
     */
    fun showJobOverview(timeSlotUuid: String?, jobUuid: String?) {
        if (!isDetailPane()) {
            return
        }
        // The slot and the job must both exist in the local stores. If either lookup misses, no
        // overview is built and the current detail fragment, if any, is removed.
        if (isTimeSlotStored(timeSlotUuid) && isJobStored(jobUuid)) {
                Selected.selectSlotAndJob(timeSlotUuid, jobUuid)
                val fragment = JobOverviewFragment()
                jobListFragment?.restoreSearch = true
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.detail_container, fragment)
                    .commit()
        } else {
            val existing = supportFragmentManager.findFragmentById(R.id.detail_container)
            if (existing != null) {
                supportFragmentManager.beginTransaction().remove(existing).commit()
            }
        }
    }

    /**
     * On a single pane nothing happens; onActivitySelected starts UnavailableTimeActivity there
     * instead.
     */
    fun showUnavailableTime(uuid: String, rowUuid: String) {
        if (!isDetailPane()) {
            return
        }
        val fragment = UnavailableTimeFragment.FACTORY.newInstance(uuid, rowUuid)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.detail_container, fragment)
            .commit()
    }

    /**
     * The filters travel as the "timeSpanFilter" and "stateFilter" extras.
     */
    private fun openJobsMap(timeSpanFilter: Int, stateFilter: Int) {
        val intent = jobsMapIntent(this)
        intent.putExtra("timeSpanFilter", timeSpanFilter)
        intent.putExtra("stateFilter", stateFilter)
        startActivity(intent)
    }

    /**
     * A null uuid returns false without a lookup; otherwise true only when the time slot store
     * returns a non-null entry.
     */
    private fun isTimeSlotStored(timeSlotUuid: String?): Boolean {
        if (timeSlotUuid == null) {
            return false
        }
        val timeSlot = FaDataStores.getInstance().timeSlotStore.get(timeSlotUuid)
        return timeSlot != null
    }

    /**
     * Same rule as isTimeSlotStored, applied to the job store.
     */
    private fun isJobStored(jobUuid: String?): Boolean {
        if (jobUuid == null) {
            return false
        }
        val job = FaDataStores.getInstance().jobStore.get(jobUuid)
        return job != null
    }

    /**
     * The receiver listens for the CONNECTIVITY_CHANGE broadcast action for as long as the
     * activity lives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tipCell = findViewById(R.id.trd_tip)
        val intentFilter = IntentFilter(
            "android.net.conn.CONNECTIVITY_CHANGE"
        )
        connectivityReceiver = ConnectivityReceiver()
        registerReceiver(connectivityReceiver, intentFilter)

        logOfflineFolder()

        // The alert appears only on creation, not on later resumes.
        if (hasPendingAuthUrl) {
            showEnvironmentAlert()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(connectivityReceiver)
    }

    override fun getTitleText(): String = "Jobs"

    override fun getSubtitleText(): String? = null

    override fun onResume() {
        super.onResume()

        // Only with complete settings and an initial sync in progress is the sync screen started
        // for a result, with an empty "sync_bundle".
        if (FAApplication.isSettingsComplete()) {
            val syncHandler = SyncUtils.initialSync
            if (syncHandler.isInProgress()) {
                val bundle = Bundle()
                val intent = Intent(this, InitialSyncActivity::class.java)
                intent.putExtra("sync_bundle", bundle)
                startActivityForResult(intent, initialSyncRequestCode)
            }
        }

        resetSelection()

        // When enabled in settings, Instabug is built through the application first if needed and
        // then enabled; when disabled in settings, it is turned off if it is running.
        if (settings.isInstabugEnabled) {
            if (!Instabug.isBuilt()) {
                (application as FAApplication).initInstabug()
            }
            if (!Instabug.isEnabled()) {
                Instabug.enable()
            }
        } else if (Instabug.isEnabled()) {
            Instabug.disable()
        }

        // A blank apid is requested from the application; a present one is registered only if the
        // push token was not yet sent and the sync service, user id and auth token all exist.
        if (StringUtils.isBlank(settings.apid)) {
            (application as FAApplication).requestApid()
        } else if (!settings.isPushTokenSent && FAApplication.syncService != null &&
            settings.userUuidOrMobile != null && settings.authToken != null
        ) {
            SyncUtils.registerDeviceToken(settings.apid)
        }
    }

    /**
     * The flag is cleared before the folder is read, so one request logs at most once even if the
     * listing throws; a null listing logs -1.
     */
    fun logOfflineFolder() {
        val appSettings = FAApplication.getSettings()
        if (!appSettings.isLogOfflineAttachments) {
            return
        }
        appSettings.isLogOfflineAttachments = false
        try {
            val offlineDir = Attachments.offlineDir
            // A missing folder logs nothing.
            if (offlineDir.exists()) {
                val numFiles = offlineDir.listFiles()
                LogentriesUtils.logMessage("OfflineFolder num files: ${numFiles?.size ?: -1}")
            }
        } catch (e: Exception) {
        }
    }

    /**
     * When sign-on is required only a snackbar shows; otherwise the switch alert is given the
     * pending auth URL.
     */
    private fun showEnvironmentAlert() {
        if (FAApplication.isSignOnRequired()) {
            UIUtils.showSnackbar(this)
        } else {
            val authUrl = SyncUtils.pendingAuthUrl
            UIUtils.showEnvSwitchAlert(this, authUrl)
        }
    }

    /**
     * The list is reloaded before the selection is reset, so the detail pane is cleared after the
     * new data is requested.
     */
    fun refreshJobList() {
        jobListFragment?.reloadData()
        resetSelection()
    }

    fun setTipCell(tipCell: View?) {
        this.tipCell = tipCell
    }

    /**
     * Any other request code goes to the superclass; for the sync code only result 112 finishes,
     * and other results leave the activity open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != initialSyncRequestCode) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        if (resultCode == 112) {
            finish()
        }
    }
}
