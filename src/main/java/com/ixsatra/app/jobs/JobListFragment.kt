/*
 * Shows the job time-slot list from the slot content provider, with a debounced search box, a
 * timespan filter and a state filter, and reports user choices to the host activity through
 * OnJobListListener. reloadData starts or restarts a CursorLoader, and onCreateLoader packs
 * searchQuery, jobFilter and jobState into a JSON string passed as the query selection.
 * onLoadFinished creates the adapter on first use, may pick a default slot, and swaps in the new
 * cursor. EventBus sync messages refresh the menu and reload the list between registration in
 * onResume and unregistration in onDestroy. jobFilter and jobState live in the companion object,
 * so a recreated fragment starts with the last choices.
 */
package com.ixsatra.app.jobs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixsatra.app.Actions
import com.ixsatra.app.AnalyticSingleton
import com.ixsatra.app.FAApplication
import com.ixsatra.app.FAConstants
import com.ixsatra.app.R
import com.ixsatra.app.base.BaseActivityOld
import com.ixsatra.app.data.Selected
import com.ixsatra.app.data.adapters.CursorRecyclerViewAdapter
import com.ixsatra.app.data.adapters.SlotRecyclerViewCursorAdapter
import com.ixsatra.app.data.db.SlotContentProvider
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.TimeSlot
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.tracking.LocationTrackingService
import com.ixsatra.app.ui.ModalBottomSheet
import com.ixsatra.app.ui.NewJobWizardActivity
import com.ixsatra.app.utils.DateUtils
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.permissions.PermissionUtilsKt
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Serves as the loader callbacks and as the adapter's time, slot and state listener, so every
 * adapter tap ends up in one of the overrides below.
 */
class JobListFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor>, SlotRecyclerViewCursorAdapter.OnTimeSelectorListener,
    SlotRecyclerViewCursorAdapter.OnSlotSelectorListener, SlotRecyclerViewCursorAdapter.OnStateSelectorListener {
    private var rootView: View? = null
    var loadingView: View? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: CursorRecyclerViewAdapter<*>? = null
    private var bottomSheet: ModalBottomSheet? = null
    /**
     * Content URI queried by every loader this fragment creates.
     */
    private val jobsUri = SlotContentProvider.slotsUri
    /**
     * Current search text, read by onCreateLoader each time it builds the selection JSON.
     */
    var searchQuery = ""
    /**
     * Each keystroke cancels the pending reload and posts it again 500 ms later, so typing "abc"
     * quickly triggers one reload instead of three.
     */
    val debounceDelayMs: Long = 500
    /**
     * With a minimum of 1, any non-empty text counts as a search.
     */
    val minSearchLength = 1
    /**
     * Applied as an InputFilter on the search field, so typed or pasted text is cut off at 128
     * characters.
     */
    private val maxSearchLength = 128

    // Permission request flags
    private var permissionRequestPending = false

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. Tracking starts if either location permission was granted, and the
     * notification result is ignored.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions: Map<String, Boolean> ->
        if (permissions.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false) ||
            permissions.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false)) {
            startTrackingService()
        }
    }

    /**
     * The activity-recognition result is not used; only the request matters.
     */
    private val activityRecognitionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }
    /**
     * Set in onAttach; the calls through it use ?. and are skipped while it is null.
     */
    var listener: OnJobListListener? = null

    /**
     * Fails fast with ClassCastException if the host activity does not implement
     * OnJobListListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = try {
            activity as OnJobListListener
        } catch (e1: ClassCastException) {
            throw ClassCastException(activity.toString() + "must implement OnJobListListener")
        }
    }

    // Define an interface to communicate with the host activity
    interface OnJobListListener {
        // Define events the list needs to tell the activity about
        fun onDefaultJobSelected(uuid: String?, activityRef: String?)
        /**
         * Called from onSlotClicked, only when both ids are non-null.
         */
        fun onJobOpened(slotUuid: String?, jobUuid: String?)
        /**
         * Called after a timespan or state selection, always with both current values.
         */
        fun onFilterChanged(jobFilter: Int, jobState: Int)
        /**
         * Called when the search action view expands.
         */
        fun onSearchOpened()
        /**
         * Called when the search action view collapses.
         */
        fun onSearchClosed()
        /**
         * Called from onUnavailabilityClicked with the slot uuid first and the row uuid second.
         */
        fun onActivitySelected(uuid: String?, rowUuid: String?)
        /**
         * Called when the filter menu item is tapped, with the current filter and state.
         */
        fun onJobFilterStateChanged(jobFilter: Int, jobState: Int)
    }

    /**
     * Asks for location on every creation, passing the launcher for the system dialog and a lambda
     * that starts tracking.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Always request location permission
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // Notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, notification permission is added to the same request.
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        PermissionUtilsKt.INSTANCE.requestPermissions(
            requireContext(),
            permissions.toTypedArray(),
            locationPermissionLauncher
        ) { startTrackingService() }
    }

    /**
     * The menu is cleared before inflating so repeated calls do not add duplicate items. It is
     * stored for updateMenuState, which runs after setupSearchMenu so it can hide items again when
     * settings are incomplete.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clear cached menu
        menu.clear()
        inflater.inflate(R.menu.jobs, menu)
        optionsMenu = menu
        setupSearchMenu(menu)
        updateMenuState()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_job_list, container, false)
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never called.
        setHasOptionsMenu(true)
        if (activity != null) {
            // reloadData needs the activity's loader manager, so the list is only set up while
            // attached.
            setupRecyclerView()
        }
        loadingView = rootView?.findViewById(R.id.loading)
        // Setting any click listener, even null, makes the view clickable, so the loading overlay
        // absorbs taps meant for the list underneath.
        loadingView?.setOnClickListener(null)

        requestActivityRecognition()

        return rootView
    }

    /**
     * Adds the length limit, the debounced query listener and the expand and collapse handling to
     * the search item, and re-expands a stored search when restoreSearch is set.
     */
    private fun setupSearchMenu(menu: Menu) {
        val searchMenuItem = menu.findItem(R.id.action_search)
        val searchView = searchMenuItem.actionView as SearchView
        val textView = searchView.findViewById<TextView>(R.id.search_src_text)
        textView?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxSearchLength))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit handling to SearchView; reloads come only from
                // text changes.
                return false
            }

            override fun onQueryTextChange(search: String?): Boolean {
                // Also true when the previous query was long enough, so going from "ab" to ""
                // still reloads and brings back the unfiltered list.
                val isSearching = search != null && search.length >= minSearchLength || searchQuery.length >= minSearchLength
                // Null or empty text clears the query, except while restoreSearch is true, when
                // the stored query is kept.
                searchQuery = if (search == null || search.length < minSearchLength) if (restoreSearch) searchQuery else "" else search
                if (isSearching) {
                    // Debounce reloads while typing
                    handler.removeCallbacks(reloadRunnable)
                    handler.postDelayed(reloadRunnable, debounceDelayMs)
                    // The overlay stays visible until onLoadFinished hides it.
                    loadingView?.visibility = View.VISIBLE
                }
                return false
            }
        })
        val mMenuCollapseListener: MenuItem.OnActionExpandListener = object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // Remembers the actions item's visibility, which depends on whether a slot is
                // selected, so that collapsing restores it instead of forcing it on.
                actionsVisible = menu.findItem(R.id.actions)?.isVisible ?: false
                menu.findItem(R.id.actions)?.isVisible = false
                menu.findItem(R.id.action_delete)?.isVisible = false
                menu.findItem(R.id.action_new_job)?.isVisible = false
                menu.findItem(R.id.filter)?.isVisible = false
                AnalyticSingleton.INSTANCE.logEvent(Actions.OPEN_SEARCH_FIELD)
                listener?.onSearchOpened()
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                loadingView?.visibility = View.GONE
                menu.findItem(R.id.actions)?.isVisible = actionsVisible
                // On collapse, delete, new job and filter are shown again without a check; only
                // actions uses the saved value.
                menu.findItem(R.id.action_delete)?.isVisible = true
                menu.findItem(R.id.action_new_job)?.isVisible = true
                menu.findItem(R.id.filter)?.isVisible = true
                listener?.onSearchClosed()
                return true
            }
        }
        // The expand listener is attached after this block, so expanding here does not call
        // onSearchOpened. setQuery does reach the text listener registered above, which schedules
        // a reload.
        if (restoreSearch && searchQuery.length > 0) {
            searchMenuItem.expandActionView()
            searchView.setQuery(searchQuery, true)
            restoreSearch = false
        }
        searchMenuItem.setOnActionExpandListener(mMenuCollapseListener)
    }

    /**
     * Null until onCreateOptionsMenu runs; updateMenuState checks it before use.
     */
    private var optionsMenu: Menu? = null
    private fun setupRecyclerView() {
        // rootView is always set, because this is only called from onCreateView after inflation.
        recyclerView = rootView!!.findViewById<View>(R.id.recyclerView) as RecyclerView
        configureLayoutManager(recyclerView!!)
        reloadData()
    }

    private fun configureLayoutManager(recyclerView: RecyclerView) {
            recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /**
     * Visibility of the actions item saved when search expands, restored when it collapses.
     */
    var actionsVisible = true

    //  Allow users to filter by timespan
    override fun onTimespanSelected(filter: Int) {
        // Stored in the companion, so the choice outlives this instance.
        jobFilter = filter
        reloadData()
        listener?.onFilterChanged(jobFilter, jobState)
        // Maps the filter index to an analytics action; any index outside 0..5, for example 7, is
        // logged as SELECT_JOBS_TODAY.
        val jobsFilter = when (filter) {
            0 -> Actions.SELECT_JOBS_ALL
            1 -> Actions.SELECT_JOBS_TODAY
            2 -> Actions.SELECT_JOBS_LAST_WEEK
            3 -> Actions.SELECT_JOBS_NEXT_WEEK
            4 -> Actions.SELECT_JOBS_THIS_WEEK
            5 -> Actions.SELECT_JOBS_PAST
            else -> Actions.SELECT_JOBS_TODAY
        }
        AnalyticSingleton.INSTANCE.logEvent(jobsFilter)
    }

    /**
     * Same flow as a timespan change, without an analytics event.
     */
    override fun onStateSelected(state: Int) {
        jobState = state
        reloadData()
        listener?.onFilterChanged(jobFilter, jobState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Reads the "time_slot" extra returned by NewJobWizardActivity, selects that slot,
            // then opens it as a click at position -1. If the slot has no job, it stays selected
            // but is not opened.
            NEW_JOB_RESULT -> {
                val timeSlot: TimeSlot? = data?.extras?.get("time_slot") as? TimeSlot
                if (timeSlot != null) {
                    Selected.selectTimeSlot(timeSlot.uuid)

                    onSlotClicked(-1, timeSlot.uuid, timeSlot.job?.uuid)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Does nothing while the fragment has no context.
     */
    private fun openNewJobWizard() {
        context?.let {
            val intent = Intent(it, NewJobWizardActivity::class.java)
            startActivityForResult(intent, NEW_JOB_RESULT)
        }
    }

    /**
     * Returns true for the three items handled here and defers to the superclass for the rest.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actions -> showBottomSheet()
            R.id.filter -> listener?.onJobFilterStateChanged(jobFilter, jobState)
            R.id.action_new_job -> openNewJobWizard()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The tag lookup prevents showing a second sheet. The sheet instance is reused.
     * executePendingTransactions commits the show at once, so a quick second tap finds the tag and
     * returns early.
     */
    private fun showBottomSheet() {
        val fragmentManager = activity?.supportFragmentManager
        if (fragmentManager != null && fragmentManager.findFragmentByTag("bottom sheet") == null) {
            if (bottomSheet == null) {
                bottomSheet = ModalBottomSheet()
            }
            bottomSheet?.let {
                it.show(fragmentManager, "bottom sheet")
                fragmentManager.executePendingTransactions()
            }
        }
    }

    /**
     * Dismisses the sheet so it is not left showing over a paused screen.
     */
    override fun onPause() {
        dismissBottomSheet()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        FAApplication.currentScreenName = JobListFragment::class.java.simpleName

        // Request activity recognition once the initial sync has completed
        if (permissionRequestPending) {
            // Makes the activity-recognition request deferred from the initial sync.
            requestActivityRecognition()
            permissionRequestPending = false
        }

        // Rebuilds all unavailable-time rows when DateUtils reports a changed DST offset.
        if (DateUtils.hasDstOffsetChanged()) {
            FaDataStores.getInstance().unavailableTimeStore.rebuildAllRows()
        }

        val settingsComplete = FAApplication.isSettingsComplete()
        // With settings complete the list reloads and the banner is hidden. Otherwise the banner
        // is shown, and tapping it opens the auth activity and finishes the host.
        if (settingsComplete) {
            reloadData()
            rootView?.findViewById<ViewGroup>(R.id.settings_not_set_root)?.visibility = View.GONE
        } else {
            rootView?.findViewById<ViewGroup>(R.id.settings_not_set_root)?.visibility = View.VISIBLE
            rootView?.findViewById<ViewGroup>(R.id.settings_not_set_root)
                ?.setOnClickListener { view: View? ->
                    startActivity(Intent(context, FAApplication.getAuthActivityClass()))
                    activity?.finish()
                }
        }
        // onResume runs many times but unregistration happens only in onDestroy, so the guard
        // avoids a double registration and events keep arriving while paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        updateMenuState()
    }

    /**
     * Delivered on the main thread, so it can touch the menu and restart the loader directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSyncEvent(syncMessage: SyncService.SyncMessage) {
        val syncEvent = syncMessage.syncEvent
        if (syncEvent != null) {
            when (syncEvent) {
                FAConstants.SYNC_EVENT.JOB_SELECTED -> {
                    updateMenuState()
                    // Only a BaseActivityOld host gets its job menu title refreshed.
                    if (activity is BaseActivityOld) {
                        (activity as BaseActivityOld).updateJobMenuTitle()
                    }
                }
                // A successful sync or a job action can change both the selection and the rows, so
                // the menu and the list are both refreshed.
                FAConstants.SYNC_EVENT.SYNC_SUCCESS, FAConstants.SYNC_EVENT.JOB_ACTION -> {
                    updateMenuState()
                    reloadData()
                }
                // Defers the activity-recognition request to the next onResume.
                FAConstants.SYNC_EVENT.INITIAL_SYNC_COMPLETE -> {
                    // Request activity recognition on the next resume
                    permissionRequestPending = true
                }
                else -> {}
            }
        }
    }

    /**
     * Dismisses only when the cached sheet exists and the fragment manager still holds it under
     * the tag.
     */
    private fun dismissBottomSheet() {
        val fragmentManager = activity?.supportFragmentManager
        if (bottomSheet != null && fragmentManager?.findFragmentByTag("bottom sheet") != null) {
            bottomSheet?.dismiss()
        }
    }

    /**
     * Requested only when location tracking is enabled in settings and on API 29 or above, where
     * activity recognition is a runtime permission.
     */
    private fun requestActivityRecognition() {
        val settings = FAApplication.getSettings()
        if (settings.isLocationTracking) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PermissionUtilsKt.INSTANCE.requestPermission(
                    requireContext(),
                    Manifest.permission.ACTIVITY_RECOGNITION,
                    activityRecognitionLauncher
                ) { }
            }
        }
    }

    /**
     * Builds the location client on the application object and switches tracking to the "OPEN_APP"
     * mode.
     */
    private fun startTrackingService() {
        FAApplication.buildGoogleApiClient(activity?.application as FAApplication)
        LocationTrackingService.updateTrackingMode("OPEN_APP")
    }

    /**
     * Refreshes Selected first, so visibility and icon reflect the latest selection.
     */
    private fun updateMenuState() {
        val isSettingsComplete = FAApplication.isSettingsComplete()
        if (isSettingsComplete) {
            Selected.refresh()
            if (optionsMenu != null) {
                val actions = optionsMenu!!.findItem(R.id.actions)
                if (actions != null) {
                    // The actions item shows only while a time slot is selected.
                    actions.isVisible = Selected.selectedTimeSlot != null
                }
            }
            if (optionsMenu != null) {
                val actions = optionsMenu!!.findItem(R.id.actions)
                if (actions != null) {
                    val selectedJob = Selected.selectedJob
                    if (selectedJob != null) {
                        // Icon reflects the selected job's state
                        val iconResId = when (selectedJob.state) {
                            // States 2, 3 and 4 get their own icons; any other state, including 0,
                            // gets the default assignment icon.
                            2 -> R.drawable.icon_state_enroute
                            3 -> R.drawable.icon_state_onsite
                            4 -> R.drawable.icon_state_complete
                            else -> R.drawable.ic_assignment_dark_48dp
                        }
                        actions.setIcon(iconResId)
                    }
                }
            }
        } else {
            // While settings are incomplete, all five menu items are hidden.
            if (optionsMenu != null) {
                optionsMenu?.findItem(R.id.action_search)?.isVisible = false
                optionsMenu?.findItem(R.id.actions)?.isVisible = false
                optionsMenu?.findItem(R.id.action_delete)?.isVisible = false
                optionsMenu?.findItem(R.id.action_new_job)?.isVisible = false
                optionsMenu?.findItem(R.id.filter)?.isVisible = false
            }
        }
    }

    /**
     * Created without an explicit looper, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    val handler = Handler()
    /**
     * Kept as one instance so removeCallbacks can cancel the pending reload.
     */
    val reloadRunnable = Runnable { reloadData() }
    /**
     * When true, setupSearchMenu re-expands search with the stored query and then clears the flag.
     */
    var restoreSearch = false
    /**
     * Uses initLoader while there is no adapter or no cursor, and restartLoader afterwards so a
     * new loader reads the current filters. If the fragment is detached, the loader manager is
     * null and nothing happens.
     */
    fun reloadData() {
        val args = Bundle()
        val lm = activity?.supportLoaderManager
        if (adapter == null || adapter!!.cursor == null) {
            lm?.initLoader(LOADER_ID, args, this)
        } else {
            lm?.restartLoader(LOADER_ID, args, this)
        }
    }

    /**
     * Falls back to the application context when detached. Filters travel as the selection string,
     * for example {"search":"abc","job_filter":1,"job_state":0}, and the args bundle is not used.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val context = if (context != null) context else FAApplication.getAppContext()
        val where = JSONObject()
        where.put("search", searchQuery)
        where.put("job_filter", jobFilter)
        where.put("job_state", jobState)
        return CursorLoader(context!!, jobsUri, null, where.toString(), null, null)
    }

    /**
     * Runs for each finished load. It hides the overlay, builds the adapter on the first load with
     * the current filters, may pick a default slot, then swaps in the new cursor.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        loadingView?.visibility = View.GONE
        if (adapter == null) {
            val safeContext: Context = activity ?: context ?: FAApplication.getAppContext()
            adapter = SlotRecyclerViewCursorAdapter(safeContext, null)
            (adapter as SlotRecyclerViewCursorAdapter).timeSelectorListener = this
            (adapter as SlotRecyclerViewCursorAdapter).slotSelectorListener = this
            (adapter as SlotRecyclerViewCursorAdapter).stateSelectorListener = this
            (adapter as SlotRecyclerViewCursorAdapter).selectedState = jobState
            (adapter as SlotRecyclerViewCursorAdapter).timespanFilter = jobFilter
            recyclerView?.adapter = adapter
        }
        // With no slot selected and at least two rows, the second row (position 1) becomes the
        // default. With three rows, row 1 is chosen; with one row, nothing is selected.
        if (Selected.selectedTimeSlot == null && data != null && data.count > 1) {
            data.moveToPosition(1)
            val uuidIndex = data.getColumnIndex("uuid")
            val activityRefIndex = data.getColumnIndex("activity_ref")
            // Both columns must be present; otherwise nothing is selected.
            if (uuidIndex != -1 && activityRefIndex != -1) {
                val uuid = data.getString(uuidIndex)
                val activityRef = data.getString(activityRefIndex)
                Selected.selectSlotAndJob(uuid, activityRef)
                listener?.onDefaultJobSelected(uuid, activityRef)
            }
            // Rewinds the cursor before the adapter receives it.
            data.moveToFirst()
        }
        // swapCursor returns the previous cursor, which is closed here unless it is the same
        // object as the new one.
        val oldCursor = adapter?.swapCursor(data)
        if (oldCursor != data && oldCursor != null) {
            oldCursor.close()
        }
    }

    /**
     * Drops the adapter's cursor reference when the loader's data goes away.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (adapter != null) {
            adapter!!.swapCursor(null)
        }
    }

    /**
     * Logs a second event when the open came from a non-blank search, so search opens are counted
     * twice.
     */
    override fun onSlotClicked(position: Int?, slotUuid: String?, jobUuid: String?) {

        if (slotUuid != null && jobUuid != null) {
            AnalyticSingleton.INSTANCE.logEvent(Actions.OPEN_JOB_FROM_JOBS_LIST)
            if (StringUtils.isNotBlank(searchQuery)) {
                AnalyticSingleton.INSTANCE.logEvent(Actions.OPEN_JOB_FROM_SEARCH_RESULTS)
            }
            listener?.onJobOpened(slotUuid, jobUuid)
        }
    }

    /**
     * Stores the row uuid as the selection before telling the host.
     */
    override fun onUnavailabilityClicked(position: Int?, slotUuid: String?, rowUuid: String?) {
        if (rowUuid != null && slotUuid != null) {
            Selected.selectedUuid = rowUuid
            listener?.onActivitySelected(slotUuid, rowUuid)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Unregisters here, to pair with the registration in onResume.
     */
    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    /**
     * A default filter of 1 matches the index logged as SELECT_JOBS_TODAY in onTimespanSelected.
     */
    companion object {
        /**
         * Request code that links openNewJobWizard to the NEW_JOB_RESULT branch of
         * onActivityResult.
         */
        private const val NEW_JOB_RESULT = 49

        // Filters are shared across fragment instances
        private var jobFilter = 1
        private var jobState = 0
        /**
         * initLoader and restartLoader share this id, so they refer to the same loader.
         */
        private const val LOADER_ID = 1001
    }
}
