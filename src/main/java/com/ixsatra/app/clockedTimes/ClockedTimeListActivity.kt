/*
 * Shows the user's clock-in and clock-out records in a list and drives clocking in and out,
 * including settling any started or travelling job before a clock-out entry is written. Records
 * come from a CursorLoader over the clocked-times content URI into
 * ClockRecordTimesRecyclerViewAdapter, which also fills the shared dateHeaders list to decide
 * where day headers appear. Clock-out starts in handleClockAction, goes through showDialog, and
 * may continue in the crew-members or signature screens, whose results come back through
 * onActivityResult. pendingJob, crewToChange and clockingOut carry that flow across those steps;
 * completeJob reads all three and clears them once the job is saved. Every clock action ends in
 * reloadClockRecords, which requeries the list and refreshes the menu.
 */
package com.ixsatra.app.clockedTimes

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixsatra.app.Exceptions
import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.data.adapters.CursorRecyclerViewAdapter
import com.ixsatra.app.data.db.ClockedTimesRecordContentProvider
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.db.stores.TimeSlotDbStore
import com.ixsatra.app.data.models.Job
import com.ixsatra.app.data.models.TimeEntry
import com.ixsatra.app.data.models.TimeSlot
import com.ixsatra.app.ui.CrewMembersNewActivity
import com.ixsatra.app.ui.ModalBottomSheet
import com.ixsatra.app.ui.SignatureNewActivity
import com.ixsatra.app.ui.cells.JobListHeaderCell
import com.ixsatra.app.ui.foundation.FABaseActivity
import com.ixsatra.app.utils.CrashReporting
import com.ixsatra.app.utils.CrewMember
import com.ixsatra.app.utils.DateUtils
import com.ixsatra.app.utils.FAWorkflowPermissions
import com.ixsatra.app.utils.SyncNotificationUtils
import com.ixsatra.app.utils.FAKotlinUtilsKt.findFirstJobWithStateSixteen
import com.ixsatra.app.utils.FAKotlinUtilsKt.findFirstJobWithStateTwo
import com.google.android.material.navigation.NavigationView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ClockedTimeListActivity : FABaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onCreate when the layout has a detail container; row clicks then swap a detail
     * fragment in place instead of opening a new activity.
     */
    private var twoPane: Boolean = false
    /**
     * Makes bindNavHeader run once per activity instance, even though setupDrawer may call it
     * again.
     */
    private var headerBound = false
    private var navHeaderView: View? = null
    /**
     * Holds the navigation drawer's menu, not the toolbar menu; bindNavHeader toggles one of its
     * items.
     */
    private var optionsMenu: Menu? = null

    private var adapter: ClockRecordTimesRecyclerViewAdapter? = null
    /**
     * Both items are cached in onPrepareOptionsMenu and stay null until it first runs, so
     * updateMenuVisibility does nothing before then.
     */
    private var clockInItem: MenuItem? = null
    private var clockOutItem: MenuItem? = null
    /**
     * When true, completeJob also writes a clock-out entry after saving the job and resets the
     * flag. It is not saved in onSaveInstanceState.
     */
    private var clockingOut: Boolean = false
    /**
     * Job that the completion flow acts on; startCrewMembersActivity, the dialog buttons and
     * onActivityResult all read it, and it is saved and restored across recreation.
     */
    private var pendingJob: Job? = null
    /**
     * Crew members that completeJob will complete; set just before completeJob or the job-state
     * dialog and cleared after a successful save.
     */
    private var crewToChange: ArrayList<CrewMember>? = null

    init {
        // The bottom sheet instance is created but not kept
        ModalBottomSheet()
    }

    /**
     * Read once when the activity is constructed, while most other methods read
     * settings.userUuidOrMobile on each call.
     */
    private val currentUserId = FAApplication.getSettings().userUuidOrMobile

    /**
     * Index i holds the formatted day of list row i; the adapter fills it lazily and
     * reloadClockRecords empties it before each requery.
     */
    val dateHeaders = ArrayList<String>()

    /**
     * Picks the dialog by signature state. Without a signature, the positive button opens the
     * signature screen and the negative button completes without one; with a signature, the
     * positive button completes and clocks out while the negative button only closes.
     */
    private fun showJobStateDialog(job: Job) {
        if (!job.hasSignature())
            showDialog(
                    if (job.hasCrewPendingOthers()) R.array.dialog_message_complete_job_pending_accept_others else R.array.dialog_message_complete_job,
                    true,
                    SIG_DIALOG_CODE_COMPLETION
            )
        else
            showDialog(R.array.dialog_message_complete_job_not_signature, true, CLOCKING_OUT_DIALOG_CODE_COMPLETION)
    }

    /**
     * Chooses how to complete a job during clock-out. With crew state control on and the job not
     * assigned to the current user, it completes only the current user's crew entry, with no
     * dialog. With a single active crew member it asks through showJobStateDialog, and with
     * several it opens the crew picker, whose answer arrives in onActivityResult. An empty active
     * crew list does nothing.
     */
    private fun startCompletion(job: Job) {
        val selectedCrewIds = job.activeCrewList
        val userIds: MutableCollection<String> = ArrayList()
        for (crew in selectedCrewIds) {
            userIds.add(crew!!.userId)
        }
        if (selectedCrewIds.isNotEmpty()) {
            // showCompletionBlockedDialog reads pendingJob rather than this parameter, so callers
            // set pendingJob to the same job first.
            if (FAWorkflowPermissions.isCrewStateControlEnabled(job) && !job.isAssignedToCurrentUser) {
                if (!job.canBeModified() || job.activeAccomplished.size > 0) {
                    showCompletionBlockedDialog()
                    return
                } else {
                    val crewMember = job.getCrewMember(currentUserId)
                    crewToChange = ArrayList()
                    crewToChange!!.add(crewMember)
                    completeJob(job)
                }
                return
            }

            if (selectedCrewIds.size == 1 && job.activeCrew.size == 1) {
                if (!job.canBeModified() || job.activeAccomplished.size > 0) {
                    showCompletionBlockedDialog()
                } else {
                    crewToChange = selectedCrewIds
                    showJobStateDialog(job)
                }
            } else {
                startCrewMembersActivity(REQUEST_CODE_CREW_MEMBERS_COMPLETION, "complete", null)
            }
        }
    }

    /**
     * Completes the job for each member of crewToChange, ending travel first for anyone in
     * transit, then saves once. Members who can neither be completed nor are in transit are
     * skipped. On an exception it shows an error and returns before the save, leaving
     * crewToChange, pendingJob and clockingOut unchanged.
     */
    private fun completeJob(job: Job) {
        val today = DateUtils.today()

        val names = ArrayList<String>()
        for (crewMember in crewToChange!!) {
            val crewID = crewMember!!.userId
            val canModifyCurrent = job.canBeCompleted(crewID)
            val inTransit = crewMember.isInTransit
            if (canModifyCurrent || inTransit) {
                try {
                    if (inTransit) {
                        job.endTravelAt(crewID, today)
                    }

                    job.completeFor(crewID, today)
                    // Only other crew members are named, so completing for the current user alone
                    // sends no notification.
                    if (crewMember.userId != settings.userUuidOrMobile) {
                        names.add(crewMember.user!!.userName)
                    }
                } catch (e: Exceptions.CrewMemberCantEndTravellingException) {
                    CrashReporting.recordException(e)
                    showDialog(R.array.dialog_message_complete_job_error, false, 0)
                    return
                } catch (e: Exceptions.JobCantBeCompletedException) {
                    CrashReporting.recordException(e)
                    showDialog(R.array.dialog_message_complete_job_error, false, 0)
                    return
                }
            }
        }


        dataStores.jobStore.save(job)

        // The clock-out entry is written only after the job is saved, so clocking out never goes
        // ahead of a failed completion.
        if (clockingOut) {
            dataStores.timeEntryStore.clockIn("clockout")
            clockingOut = false
        }

        crewToChange = null

        notifyJobStateChanged(names)
        startSync(this, 3)
        pendingJob = null
        invalidateOptionsMenu()
        reloadClockRecords()
    }

    /**
     * The names only decide whether to notify; title and message come from fixed string resources,
     * and one notification id is reused.
     */
    private fun notifyJobStateChanged(otherCrewMembers: List<String>) {
        if (otherCrewMembers.isEmpty()) {
            return
        }

        val title = getString(R.string.notification_job_state_title)
        val message = getString(R.string.notification_job_state_message)

        SyncNotificationUtils.showNotification(applicationContext, SyncNotificationUtils.actionNotificationId, title, message, false, R.drawable.ic_status_success)
    }

    /**
     * Ends travel for the current user on every slot whose substate is 16, saving each job as it
     * goes. The first failure shows a toast and returns false, so the caller skips the clock-out,
     * while jobs already saved stay ended. Sync starts only when all succeed.
     */
    private fun endAllTravelling(): Boolean {
        val currentUserId = settings.userUuidOrMobile

        val slots = dataStores.timeSlotStore.getIterator(-1, TimeSlotDbStore.TimespanFilterSlots.ALL, JobListHeaderCell.ORDER_BY.START_DATETIME.setDescending(true))

        for (slot in slots) {
            val timeSlot = slot as TimeSlot
            if (timeSlot.substate == 16) {
                val job = timeSlot.job

                try {
                    job.endTravel(currentUserId)

                    dataStores.jobStore.save(job)
                } catch (e: Exceptions.CrewMemberCantEndTravellingException) {
                    CrashReporting.recordException(e)
                    Toast.makeText(this, R.string.dialog_message_complete_clock_out_error_travelling, Toast.LENGTH_SHORT).show()
                    return false
                }

            }
        }
        startSync(this, 3)
        return true
    }

    /**
     * Picks the most specific reason: locked crew members when crew state control is off, then
     * accomplished entries awaiting others, else a generic toast.
     */
    private fun showCompletionBlockedDialog() {
        if (pendingJob!!.isLockedForCurrentUser && !FAWorkflowPermissions.isCrewStateControlEnabled(pendingJob)) {
            showDialog(R.array.dialog_message_complete_clock_out_error_locked_crew_members, false, 0)
        } else if (pendingJob!!.activeAccomplished!!.size > 0) {
            showDialog(R.array.dialog_message_complete_clock_out_error_pending_accept_others, false, 0)
        } else {
            Toast.makeText(this, R.string.dialog_message_complete_clock_out_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Pauses the current user on each job from the query, but only when the job is active and the
     * crew member can pause. Any exception stops the loop, and jobs paused before it stay
     * saved.
     */
    private fun pauseAllJobs(): Boolean {
        // Unlike endAllTravelling, which passes -1, this query passes 2 as the store's first
        // filter argument.
        val slots = dataStores.timeSlotStore.getIterator(2, TimeSlotDbStore.TimespanFilterSlots.ALL, JobListHeaderCell.ORDER_BY.START_DATETIME.setDescending(true))

        for (slot in slots) {
            val timeSlot = slot as TimeSlot
            val job = timeSlot.job

            try {
                if (job.isActive()) {
                    val crew = job.getCrewMember(settings.userUuidOrMobile)
                    if (crew.canPause()) {
                        val pauseDate = DateUtils.today()
                        job.pauseWithReason(settings.userUuidOrMobile, getString(R.string.lbl_pause_default), pauseDate)
                        dataStores.jobStore.save(job)
                    }
                }
            } catch (e: Exceptions.JobCantBePausedException) {
                CrashReporting.recordException(e)
                Toast.makeText(this, R.string.dialog_message_complete_clock_out_error_pause, Toast.LENGTH_SHORT).show()
                return false
            } catch (e: Exception) {
                CrashReporting.recordException(e)
                Toast.makeText(this, R.string.dialog_message_complete_clock_out_error_pause_other, Toast.LENGTH_SHORT).show()
                return false
            }

        }
        startSync(this, 3)
        return true
    }

    /**
     * Both clock methods write through the store's clockIn call and differ only in the action
     * string, which the adapter later reads back to choose the row label.
     */
    fun clockIn() {
        dataStores.timeEntryStore.clockIn("clockin")
        reloadClockRecords()
    }

    private fun clockOut() {
        dataStores.timeEntryStore.clockIn("clockout")
        reloadClockRecords()
    }

    private fun setupDrawer() {
        bindNavHeader()
        updateNavTitle()

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)

        val toggle = object : ActionBarDrawerToggle(
                this,
                drawerLayout,
                findViewById(R.id.toolbar),
                R.string.openDrawer,
                R.string.closeDrawer
        ) {}

        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
    }

    /**
     * Creates the adapter once with no cursor; the loader fills it later through onLoadFinished.
     */
    private fun setupRecyclerView(recyclerView: RecyclerView) {
        if (adapter == null) {
            adapter = ClockRecordTimesRecyclerViewAdapter(this, null)
        }

        val linearLayoutManager = LinearLayoutManager(this)

        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter

        // On a fresh instance the adapter has no cursor, so the loader is started here. initLoader
        // reuses a loader that already has id 0 instead of querying again.
        if (adapter?.cursor == null || adapter?.cursor != null && adapter?.cursor!!.count == 0) {
            supportLoaderManager.initLoader(0, null, this)
        }
    }

    private fun notifyCrewMembersActivityStart() = Unit

    /**
     * The picked crew ids come back in onActivityResult under the same request code, read from the
     * crew_members_uuids extra.
     */
    private fun startCrewMembersActivity(requestCode: Int, action: String, pauseReason: String?) {
        val intent = Intent(this, CrewMembersNewActivity::class.java)
                .putExtra("job_uuid", Job.uuidOf(pendingJob))
                .putExtra("operation", action)
        if (pauseReason != null) {
            intent.putExtra("pause_reason", pauseReason)
        }
        startActivityForResult(intent, requestCode)
    }

    /**
     * Titles the drawer's current-job item with the job's dated title, or a fixed label when no
     * job is current.
     */
    private fun updateNavTitle() {
        val currentJob = FAApplication.getCurrentJob()
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val menuItem = navigationView.menu.findItem(R.id.nav_current_job)
        if (currentJob == null) {
            menuItem.title = getString(R.string.no_current_job)
        } else {
            menuItem.title = currentJob.getTitleWithDate(this)
        }
    }

    /**
     * navHeaderView must already be set, since the casts here throw if the header view or its text
     * views are missing; onCreate assigns it before calling setupDrawer.
     */
    private fun bindNavHeader() {
        if (headerBound) {
            return
        }
        val nameView = navHeaderView?.findViewById<View>(R.id.nav_header_user) as TextView
        nameView.text = FAApplication.getSettings().userName
        val emailView = navHeaderView?.findViewById<View>(R.id.nav_header_company) as TextView
        emailView.text = FAApplication.getSettings().companyName
        optionsMenu?.getItem(6)?.isVisible = settings.isProntoFormsEnabled
        headerBound = true
    }

    /**
     * Queries the whole clocked-times URI with no projection, selection or sort, so rows come in
     * the provider's order; day headers only group rows that are adjacent in that order.
     */
    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
        val uri = ClockedTimesRecordContentProvider.contentUri
        return CursorLoader(this, uri, null, null, null, null)
    }

    /**
     * Decides what has to happen before a clock-out. Started jobs and travelling slots are counted
     * together, so one of each already gives 2 and is refused. With exactly one, travel is checked
     * before a started job; each gets a dialog unless the job is not assigned to the current user
     * and their crew entry is blocked, in which case it clocks out at once. With none, it clocks
     * out directly.
     */
    fun handleClockAction() {
        val slotStore = dataStores.timeSlotStore

        val isTravelling = slotStore.hasSubstate16()
        val hasStartedJob = slotStore.hasStateTwo()
        val runningJobCount = slotStore.getStateTwoCount() + slotStore.getSubstate16Count()

        // With more than one job started or travelling, clock-out is refused outright.
        if (runningJobCount > 1) {
            showDialog(R.array.dialog_message_clock_out_error_more_than_job_running, false, 0)
        } else if (isTravelling) {
            var job = findFirstJobWithStateSixteen()

            if (job != null && !job.isAssignedToCurrentUser) {
                val crew = job.getCrewMember(settings.userUuidOrMobile)
                if (crew.isBlocked(job)) {
                    clockOut()
                    return
                }
            }
            // Positive ends all travel and then clocks out; the negative button only closes.
            showDialog(R.array.complete_all_travelling_job_options, true, CLOCKOUT_DIALOG_ACTION_END_TRAVEL)
        } else if (hasStartedJob) {
            var job = findFirstJobWithStateTwo()

            if (job != null && !job.isAssignedToCurrentUser) {
                val crew = job.getCrewMember(settings.userUuidOrMobile)
                if (crew.isBlocked(job)) {
                    clockOut()
                    return
                }

            }
            // Positive pauses all jobs and clocks out, negative completes the first started job
            // through startCompletion, neutral closes.
            showDialog(R.array.pause_all_active_job_options, true, CLOCKOUT_ACTION_PAUSE_JOB_DIALOG_CODE)
        } else {
            clockOut()
        }
    }

    /**
     * The empty view is toggled only when the layout has one; the cursor is handed to the adapter
     * either way.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        if (findViewById<View>(R.id.clockedtimes_empty_view) != null) {
            if (cursor == null || cursor.count == 0) {
                findViewById<ViewGroup>(R.id.clockedtimes_empty_view).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.clockedtimes_recyclerview).visibility = View.GONE
            } else {
                findViewById<ViewGroup>(R.id.clockedtimes_empty_view).visibility = View.INVISIBLE
                findViewById<RecyclerView>(R.id.clockedtimes_recyclerview).visibility = View.VISIBLE
            }
        }

        adapter?.swapCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    /**
     * invalidateOptionsMenu leads to onPrepareOptionsMenu and so updateMenuVisibility, which
     * reflects the new clocked-in state. dateHeaders is cleared first because restartLoader runs a
     * new query whose rows may shift position.
     */
    fun reloadClockRecords() {
        invalidateOptionsMenu()
        dateHeaders.clear()
        supportLoaderManager.restartLoader(0, null, this)
    }

    /**
     * The job is read back from the store by pendingJob's uuid, so completion works on the version
     * the launched screen may have saved rather than on the in-memory copy.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val jobStore = FaDataStores.getInstance().jobStore
        val job = jobStore.get(pendingJob?.uuid) as Job?

        if (requestCode == REQUEST_CODE_CREW_MEMBERS_COMPLETION) {

            if (resultCode == RESULT_OK) {
                try {
                    // A missing extra throws here and lands in the general catch below, which
                    // shows the completion error toast.
                    val crewIds = data?.extras?.get("crew_members_uuids")
                            ?: throw NullPointerException("null cannot be cast to non-null type kotlin.collections.ArrayList<kotlin.String> /* = java.util.ArrayList<kotlin.String> */")

                    val userIdsForCompleting = crewIds as ArrayList<String>

                    // An empty selection completes nothing and leaves the clock state as it was.
                    if (userIdsForCompleting.size > 0) {
                        crewToChange = ArrayList()
                        for (userIdForCompleting in userIdsForCompleting) {
                            crewToChange?.add(job!!.getCrewMember(userIdForCompleting))
                        }

                        // Completing from the crew picker always clocks out afterwards.
                        clockingOut = true
                        completeJob(job!!)
                    }
                } catch (e: Exception) {
                    CrashReporting.recordKey("Timestamp", System.currentTimeMillis().toString())
                    CrashReporting.recordException(e)
                    Toast.makeText(this, R.string.dialog_message_complete_error, Toast.LENGTH_SHORT).show()
                }

            }

        } else if (requestCode == REQUEST_CODE_CREW_MEMBERS_END_TRAVEL) {
            // User has chosen the crew members to end Travel with
            if (resultCode == RESULT_OK) {
                // Ending travel here saves the job and notifies others, but does not write a
                // clock-out entry.
                var userIdsForEndTravel = data?.getStringArrayListExtra("crew_members_uuids")
                val names = ArrayList<String>()
                try {
                    for (userIdForEndTravel in userIdsForEndTravel!!) {
                        job!!.endTravel(userIdForEndTravel)

                        if (userIdForEndTravel != settings.userUuidOrMobile) {
                            names.add(job.getCrewMember(userIdForEndTravel).user.userName)
                        }
                    }
                    dataStores.jobStore.save(job)

                    notifyJobStateChanged(names)
                    startSync(this, 3)

                } catch (e: Exceptions.CrewMemberCantEndTravellingException) {
                    CrashReporting.recordException(e)
                    Toast.makeText(this, R.string.dialog_message_end_travel_error, Toast.LENGTH_SHORT).show()
                }

            }
            // User has taken signature, so we can complete for all crew members
        } else if (requestCode == REQUEST_CODE_SIGNATURE) {
            // Runs only when the signature was taken, using the job as stored.
            if (resultCode == RESULT_OK && job != null) {
                // clockingOut keeps whatever value it had before the signature screen, so whether
                // this also clocks out depends on the flow that opened it.
                completeJob(job)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The order matters: the recycler view is set up first so the loader can start, navHeaderView
     * and optionsMenu are assigned before setupDrawer reads them, and saved state is restored
     * before any dialog can use pendingJob.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clocked_time_list)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val recyclerView = findViewById<RecyclerView>(R.id.clockedtimes_recyclerview)
        setupRecyclerView(recyclerView)

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        navigationView.itemIconTintList = null

        navHeaderView = navigationView.getHeaderView(0)
        optionsMenu = navigationView.menu

        if (findViewById<View>(R.id.clocked_time_detail_container) != null) {
            twoPane = true
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("jobForCompleting")) {
                // Keys here must match those written in onSaveInstanceState.
                pendingJob = savedInstanceState.getParcelable("jobForCompleting")
            }
            if (savedInstanceState.containsKey(BUNDLE_CREW_TO_CHANGE_STATE)) {
                crewToChange = savedInstanceState.getParcelableArrayList(BUNDLE_CREW_TO_CHANGE_STATE)
            }
        }

        setupDrawer()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_clock_in) { // User pressed Clock in
            clockIn()
        } else if (item.itemId == R.id.action_clock_out) { // User clocking out, may have some states to change before clocking out
            handleClockAction()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reached again after every invalidateOptionsMenu, so the cached items and their visibility
     * follow the latest clocked-in state.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        clockInItem = menu?.findItem(R.id.action_clock_in)
        Log.d("Mierdaca", clockInItem.toString())

        clockOutItem = menu?.findItem(R.id.action_clock_out)

        updateMenuVisibility()

        return super.onPrepareOptionsMenu(menu)

    }

    /**
     * Only non-null values are written, so onCreate checks containsKey before restoring each one.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (pendingJob != null) {
            outState.putParcelable("jobForCompleting", pendingJob)
        }
        if (crewToChange != null) {
            outState.putParcelableArrayList(BUNDLE_CREW_TO_CHANGE_STATE, crewToChange)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Shows clock-in while not clocked in and clock-out while clocked in, based on the time entry
     * store's current state.
     */
    fun updateMenuVisibility() {
        val clockRecords = dataStores.timeEntryStore

        if (clockRecords.isClockedIn) {
            clockInItem?.isVisible = false
            clockOutItem?.isVisible = true
        } else {
            clockInItem?.isVisible = true
            clockOutItem?.isVisible = false
        }
    }

    /**
     * Reads a string array laid out as title, message, then an optional negative or neutral label
     * at index 2 and an optional positive label at index 3. The pause-job dialog also uses index 4
     * for its negative button, so its array needs at least five entries. Without buttons, the
     * positive button only closes the dialog.
     */
    fun showDialog(stringsId: Int, withButtons: Boolean, actionCode: Int) {
        val messages = resources.getStringArray(stringsId)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(messages[0])
        builder.setMessage(messages[1])

        builder.setPositiveButton(if (messages.size > 3) messages[3] else getString(R.string.btn_ok), if (!withButtons) null else DialogInterface.OnClickListener { _, _ ->
            if (actionCode == CLOCKING_OUT_DIALOG_CODE_COMPLETION) {
                try {
                    clockingOut = true
                    completeJob(pendingJob!!)
                } catch (e: Exception) {
                    CrashReporting.recordKey("Timestamp", System.currentTimeMillis().toString())
                    CrashReporting.recordException(e)
                    Toast.makeText(applicationContext, R.string.dialog_message_complete_error, Toast.LENGTH_SHORT).show()
                }

            } else if (actionCode == SIG_DIALOG_CODE_COMPLETION || actionCode == REQUEST_CODE_SIGNATURE) {
                val intent = Intent(applicationContext, SignatureNewActivity::class.java)
                intent.putExtra("job_uuid", Job.uuidOf(pendingJob))
                intent.putExtra("is_presignature", false)
                startActivityForResult(intent, REQUEST_CODE_SIGNATURE)
            } else if (actionCode == CLOCKOUT_ACTION_PAUSE_JOB_DIALOG_CODE) {
                // Clock-out is recorded only if every pause succeeded.
                val paused = pauseAllJobs()
                if (paused) {
                    dataStores.timeEntryStore.clockIn("clockout")
                    reloadClockRecords()
                }

            } else if (actionCode == CLOCKOUT_DIALOG_ACTION_END_TRAVEL) {
                val ended = endAllTravelling()

                if (ended) {
                    dataStores.timeEntryStore.clockIn("clockout")
                    reloadClockRecords()
                }
            }
        })

        if (withButtons) {

            val moreText = if (messages.size > 2) messages[2] else getString(R.string.complete_after_single_user_more)
            if (actionCode == CLOCKING_OUT_DIALOG_CODE_COMPLETION || actionCode == CLOCKOUT_DIALOG_ACTION_END_TRAVEL) {
                builder.setNegativeButton(moreText, null)
            } else if (actionCode == SIG_DIALOG_CODE_COMPLETION || actionCode == REQUEST_CODE_SIGNATURE) {
                builder.setNegativeButton(moreText) { _, _ ->
                    clockingOut = true
                    completeJob(pendingJob!!)
                }
            } else if (actionCode == CLOCKOUT_ACTION_PAUSE_JOB_DIALOG_CODE) {
                // Sets clockingOut before startCompletion, so each completion path reached from
                // here also clocks out once the job is saved.
                builder.setNegativeButton(messages[4]) { _, _ ->
                    clockingOut = true
                    pendingJob = findFirstJobWithStateTwo()

                    if (pendingJob != null) {
                        startCompletion(pendingJob!!)
                    }
                }
            } else if (actionCode == CLOCKOUT_ACTION_ONLY_DIALOG) {
                builder.setNegativeButton(moreText) { _, _ ->
                    dataStores.timeEntryStore.clockIn("clockout")
                }
            }
        }

        // The neutral button has no listener and only closes the pause dialog.
        if (actionCode == CLOCKOUT_ACTION_PAUSE_JOB_DIALOG_CODE) {
            val neutralText = if (messages.size > 2) messages[2] else getString(R.string.complete_after_single_user_more)
            builder.setNeutralButton(neutralText, null)
        }

        val alertDialog = builder.create()
        alertDialog?.show()
    }

    /**
     * Binds each cursor row to a row view and works out whether that row starts a new day, using
     * the activity's dateHeaders list as a per-row cache of formatted days.
     */
    inner class ClockRecordTimesRecyclerViewAdapter(context: Context, cursor: Cursor?) : CursorRecyclerViewAdapter<ClockRecordTimesRecyclerViewAdapter.ViewHolder>(context, cursor) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClockRecordTimesRecyclerViewAdapter.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_time_entry, parent, false)
            return ViewHolder(view)
        }

        /**
         * The stored timestamp is in seconds and is multiplied by 1000 to give the milliseconds
         * that Calendar expects.
         */
        private fun calendarOf(entry: TimeEntry): Calendar {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTF"))
            calendar.timeInMillis = entry.timestamp * 1000
            return calendar
        }

        /**
         * A new SimpleDateFormat is made on each call, using the device's default locale for day
         * and month names.
         */
        private fun formatDate(calendar: Calendar): String =
            SimpleDateFormat("EEE, d MMMM yyyy", Locale.getDefault()).format(calendar.time)

        override fun bindViewHolder(holder: ClockRecordTimesRecyclerViewAdapter.ViewHolder, cursor: Cursor?) {

            holder.entry = TimeEntry(cursor)
            val position = cursor?.position

            val entry = holder.entry
            holder.statusView.text = if (entry!!.action == "clockin") "Clocked in" else "Clocked out"

            val calendar = calendarOf(entry)

            val dateStr = formatDate(calendar)
            holder.dateView.text = dateStr
            var dateHeader = dateStr

            // Dates are appended in row order, so index i always holds row i's date. Rows bound
            // ahead of the list first fill in the dates of earlier rows from the cursor, and the
            // list is rebuilt only after `reloadClockRecords` clears it.
            if (cursor != null && dateHeaders.size <= position!!) {
                // For example, with dateHeaders empty and row 3 bound first, rows 0 to 2 are read
                // and appended, the cursor returns to row 3, and its day lands at index 3.
                while (dateHeaders.size < position) {
                    cursor.moveToPosition(dateHeaders.size)
                    dateHeaders.add(formatDate(calendarOf(TimeEntry(cursor))))
                }
                cursor.moveToPosition(position)
                dateHeaders.add(position, dateStr)
            }

            var displayDateHeader: Boolean

            // The first row always shows a header; any other row shows one only when its formatted
            // day differs from the row above, so same-day rows share one header.
            if (cursor!!.position == 0) {
                displayDateHeader = true
            } else {
                displayDateHeader = !(dateHeaders[position!!] == dateHeaders[position - 1])
            }

            if (displayDateHeader) {
                holder.headerLayout.visibility = View.VISIBLE
                holder.headerText.text = dateHeader
            } else {
                holder.headerLayout.visibility = View.GONE
            }

            val timeStr = DateUtils.formatTimeOfDay(baseContext, calendar.time)
            holder.timeView.text = timeStr


            holder.notesView.text = holder.entry?.notes
            if (holder.notesView.text.isEmpty()) {
                holder.notesView.visibility = View.GONE
            } else {
                holder.notesView.visibility = View.VISIBLE
            }

            // The listener reads holder.entry at click time, so a recycled holder opens the record
            // it was last bound to.
            holder.itemView.setOnClickListener { v ->
                if (twoPane) {
                    val arguments = Bundle()
                    arguments.putString(ClockedTimeDetailFragment.recordUuidKey, holder.entry!!.uuid)
                    val fragment = ClockedTimeDetailFragment()
                    fragment.arguments = arguments
                    supportFragmentManager
                            .beginTransaction()
                            .replace(R.id.clocked_time_detail_container, fragment)
                            .commit()
                } else {
                    val context = v.context
                    val intent = Intent(context, ClockedTimeDetailActivity::class.java)
                    intent.putExtra(ClockedTimeDetailFragment.recordUuidKey, holder.entry!!.uuid)

                    context.startActivity(intent)
                }
            }

            // Add divider
            var lastIndex = cursor.count
            // count minus one is the last row's position, so only the final row shows its divider;
            // an empty cursor gives -1, which matches no row.
            lastIndex--

            holder.divider.visibility = if (position == lastIndex) View.VISIBLE else View.GONE
        }

        /**
         * Looks up the row's views once per created view; entry is replaced on every bind.
         */
        inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
            val statusView: TextView = itemView.findViewById(R.id.title)
            val dateView: TextView  = itemView.findViewById(R.id.date)
            val timeView: TextView  = itemView.findViewById(R.id.time)
            val notesView: TextView  = itemView.findViewById(R.id.notes)
            var entry: TimeEntry? = null
            val headerLayout: RelativeLayout = itemView.findViewById(R.id.headerLayout)
            val headerText: TextView  = itemView.findViewById(R.id.headerText)
            val divider: View  = itemView.findViewById(R.id.divider)
        }
    }

    /**
     * Request codes and dialog action codes go through the same comparisons in showDialog and
     * onActivityResult, so their values must stay distinct from one another.
     */
    private companion object {
        private const val REQUEST_CODE_CREW_MEMBERS_COMPLETION = 17
        private const val REQUEST_CODE_CREW_MEMBERS_END_TRAVEL = 91
        private const val REQUEST_CODE_SIGNATURE = 10
        private const val SIG_DIALOG_CODE_COMPLETION = 41
        private const val CLOCKOUT_DIALOG_ACTION_END_TRAVEL = 102
        private const val CLOCKOUT_ACTION_PAUSE_JOB_DIALOG_CODE = 103
        private const val CLOCKOUT_ACTION_ONLY_DIALOG = 104
        private const val CLOCKING_OUT_DIALOG_CODE_COMPLETION = 42

        /**
         * Bundle key for crewToChange, written in onSaveInstanceState and read back in onCreate.
         */
        private const val BUNDLE_CREW_TO_CHANGE_STATE = "crewToChangeState"
    }
}
