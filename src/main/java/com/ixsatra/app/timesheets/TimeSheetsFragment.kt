/*
 * Shows one week of time sheet totals and per-day rows, with a horizontal strip for picking the
 * week. On view creation it builds the week strip, then setReferenceDate sets weekCurrent,
 * refreshes the header and calls fetchTimeSheets. That call either starts a full sync first, when
 * attendance records are pending and no sync has finished yet, or sends a time sheet request to
 * SyncService. Results come back as EventBus SyncMessage events and sync callbacks on the main
 * thread, which parse a TimeSheets object and redraw, or show an error panel. visibleWeekCount
 * must be computed in onCreateView before the strip's adapter reads it.
 */
package com.ixsatra.app.timesheets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DividerItemDecoration
import com.ixsatra.app.FAConstants
import com.ixsatra.app.base.BaseFragment
import com.ixsatra.app.data.db.stores.JobDbStore
import com.ixsatra.app.data.stores.JobStoreFactory
import com.ixsatra.app.jobs.JobTimesActivity
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.utils.DateUtils
import com.ixsatra.app.utils.SyncMap
import com.ixsatra.app.utils.SyncUtils
import com.ixsatra.app.utils.SystemUtils
import com.ixsatra.app.utils.UIUtils
import com.google.android.material.snackbar.Snackbar
import com.ixsatra.app.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import hirondelle.date4j.DateTime
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

class TimeSheetsFragment : BaseFragment() {
    
    // Read once when the fragment is created; compared again after a sync
    val firstDayOfWeek: Int = TimeSheetsSettings.INSTANCE.getWeekStartNumber()
    
    /**
     * Holds the indefinite snackbar shown by onSyncError so that onSyncSuccess can dismiss it;
     * null while none is shown.
     */
    private var syncSnackbar: Snackbar? = null
    
    /**
     * Replaced in onCreateView by updateVisibleWeekCount. Both the centering offset in
     * setupWeekSelector and the adapter's item width divide by this value, so it has to be set
     * before the strip is built.
     */
    private var visibleWeekCount: Int =
        DEFAULT_VISIBLE_WEEK_COUNT
    
    /**
     * Assigned in onCreateView; every method that looks up views reads it, so none of them may run
     * earlier.
     */
    lateinit var rootView: View
    
    /**
     * setupListeners, showLoading, showTimeSheets and showInfo switch these three panels between
     * visible and gone.
     */
    lateinit var loadingContainer: ViewGroup
    lateinit var timeSheetsContainer: ViewGroup
    lateinit var infoContainer: ViewGroup
    
    /**
     * Assigned in setupWeekSelector; the "this week" click handler and the adapter's scroll
     * helpers read it.
     */
    lateinit var weekSelectorRecycler: RecyclerView
    
    /**
     * The week being loaded and shown. It is set only by setReferenceDate, and requestTimeSheets,
     * updateHeader and onDataChanged read it.
     */
    lateinit var weekCurrent: DateUtils.WeekCorners
    
    /**
     * Null after a load error, so onDataChanged then draws nothing rather than stale data.
     */
    private var timeSheets: TimeSheets? = null
    
    /**
     * Becomes true only in onSyncSuccess when the week start is unchanged. While it is false, a
     * fetch that finds pending records runs a sync before asking for time sheets.
     */
    private var initialSyncDone = false
    
    /**
     * Only ever cleared, in clearCache; clearing it does nothing while it is null.
     */
    private var cache: HashMap<*, *>? = null
    
    /**
     * Picks the load path. For example, on first open with two pending SyncMap records it calls
     * startSync, and onSyncSuccess later sets initialSyncDone and calls requestTimeSheets. With no
     * network it shows the connectivity panel, whose retry button calls this method again.
     */
    private fun fetchTimeSheets() {
        Log.d("FATimeSheets", "Fetching TimeSheet")
        
        if (SystemUtils.isNetworkConnected()) {
            showLoading()
            
            val pendingSyncMapQuery = SyncMap.queryRecords()
            
            val hasPendingAttendance = pendingSyncMapQuery.count > 0
            
            // After the first successful sync, pending records no longer force another sync before
            // each week's request.
            if (!initialSyncDone && hasPendingAttendance) {
                startSync()
            } else {
                requestTimeSheets()
            }
        } else {
            Log.d("FATimeSheets", "No connectivity")
            showInfo(INFO_TYPE.NO_CONNECTIVITY)
        }
    }
    
    /**
     * Inflates the layout and binds the three panels. It computes visibleWeekCount here so the
     * value is ready when onViewCreated builds the week adapter.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.fragment_time_sheets,
            container,
            false
        )
        
        infoContainer = rootView.findViewById(R.id.info_container)
        loadingContainer = rootView.findViewById(R.id.loading_container)
        timeSheetsContainer = rootView.findViewById(R.id.timesheets_container)
        
        updateVisibleWeekCount()
        
        return rootView
    }
    
    /**
     * Fits as many fixed-width items as the screen allows, as an odd number. Example: width 1080
     * px at density 2.625 gives an item width of 270 px, and 1080/270 = 4, which is even, so the
     * count becomes 3. On a 2560 px screen at density 2, the item is 206 px, giving 12, then 11,
     * then 9. Without a context it returns early and keeps the previous value.
     */
    private fun updateVisibleWeekCount() {
        val ctx = context ?: return
        val displayMetrics = ctx.resources.displayMetrics
        val screenWidthPx = displayMetrics.widthPixels
        val density = displayMetrics.density
        val itemWidthDp = 103
        val itemWidthPx = (itemWidthDp * density).toInt()
        
        // Both values are positive pixel counts, so this equals plain integer division.
        var baseCount = Math.floorDiv(screenWidthPx, itemWidthPx)
        
        // Keep the number of visible weeks odd
        if (baseCount % 2 == 0) baseCount -= 1
        
        // Subtracting 2 keeps the count odd, which lets one week sit exactly in the middle.
        visibleWeekCount = if (baseCount > 7) baseCount - 2 else baseCount
    }
    
    /**
     * Listeners and the week strip are set up first; then the week containing the current moment
     * becomes the reference week and its load starts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        setupListeners()
        
        val now = DateTime.now(TimeZone.getDefault())
        setReferenceDate(now)
    }
    
    /**
     * Fills the summary labels from the parsed sheets and rebuilds one TimeSheetsViewDay row per
     * day. It does nothing while timeSheets is null.
     */
    override fun onDataChanged() {
        timeSheets?.let { sheets ->
            
            val weekFrom = weekCurrent.weekStart.format("DD MMM", Locale.getDefault())
            
            val weekTo = weekCurrent.weekEnd.format("DD MMM", Locale.getDefault())
            
            rootView.findViewById<TextView>(R.id.week_date_range)?.let {
                it.text = "$weekFrom - $weekTo"
            }
            
            rootView.findViewById<TextView>(R.id.total_days_worked)?.let {
                it.text = sheets.summary.paidUnavailableTime
            }
            
            rootView.findViewById<TextView>(R.id.total_hours_worked)?.let {
                it.text = sheets.summary.activityHours
            }
            
            rootView.findViewById<TextView>(R.id.total_hours_t1)?.let {
                it.text = sheets.summary.overtime
            }
            
            rootView.findViewById<TextView>(R.id.total_hours_t2)?.let {
                
                it.text = sheets.summary.travelTime
            }
            
            rootView.findViewById<TextView>(R.id.total_hours_standard)?.let {
                it.text = sheets.summary.regularHours
            }
            
            rootView.findViewById<TextView>(R.id.overtime_calculation)?.let {
                it.text = TimeSheetsSettings.INSTANCE.getOvertimeLabel()
            }
            
            // Called after the label text is assigned, so it checks the current value.
            UIUtils.hideIfEmpty(
                rootView.findViewById<TextView>(R.id.overtime_calculation)
            )
            
            rootView.findViewById<TextView>(R.id.time_zone)?.let {
                it.text = TimeSheetsSettings.INSTANCE.getTimeZoneLabel()
            }
            
            val container = rootView.findViewById<LinearLayout>(
                R.id.days_container
            )
            
            // Clearing first keeps repeated loads from stacking duplicate day rows.
            container.removeAllViews()
            
            // Without an attached activity no rows are added, and the container stays empty.
            activity?.let { ctx ->
                for (day in sheets.days) {
                    val view = TimeSheetsViewDay(ctx)
                    container.addView(view)
                    view.setTimeSheetsDay(day)
                    view.setListener(this.dayListener)
                }
            }
        }
    }
    
    /**
     * Ignores an empty job id and looks the job up in the local job store. When a job is found it
     * opens JobTimesActivity for that job's uuid with the current-user flag. The result returns to
     * onActivityResult under REQUEST_CODE_VIEW_JOB. If no job is found, nothing happens.
     */
    private val dayListener: TimeSheetsViewDay.TimeSheetsViewDayListener =
        object : TimeSheetsViewDay.TimeSheetsViewDayListener {
            override fun onJobSelected(jobId: String) {
                if (jobId.isEmpty())
                    return
                
                val store = JobStoreFactory.createJobStore(false) as JobDbStore
                val job = store.findByJobId(jobId)
                job?.let {
                    val viewJobWithTimesIntent = Intent(activity, JobTimesActivity::class.java)
                    viewJobWithTimesIntent.putExtra("activity_job_uuid", it.uuid)
                    viewJobWithTimesIntent.putExtra("show_only_current_user", true)
                    startActivityForResult(viewJobWithTimesIntent, REQUEST_CODE_VIEW_JOB)
                }
            }
        }
    
    /**
     * Leaves infoContainer untouched; showLoading or showInfo set that panel.
     */
    private fun showTimeSheets() {
        loadingContainer.visibility = View.GONE
        timeSheetsContainer.visibility = View.VISIBLE
    }
    
    /**
     * Asks SyncService for the range of weekCurrent, passing its start and end as YYYY-MM-DD
     * strings. The reply arrives later as a TIMESHEETS_SUCCESS or TIMESHEETS_ERROR event in
     * onSyncEvent.
     */
    private fun requestTimeSheets() {
        Log.d("FATimeSheets", "Requesting TimeSheet...")
        val getAttendanceIntent =
            Intent(context, SyncService::class.java)
        getAttendanceIntent.action = "com.ixsatra.app.ACTION_TIME_SHEETS"
        getAttendanceIntent.putExtra(
            "start_date",
            weekCurrent.weekStart.format("YYYY-MM-DD")
        )
        getAttendanceIntent.putExtra(
            "end_date",
            weekCurrent.weekEnd.format("YYYY-MM-DD")
        )
        SyncUtils.startIntentService(context, getAttendanceIntent)
        // Shown here as well because onSyncError and onSyncSuccess call this method without going
        // through fetchTimeSheets.
        showLoading()
    }
    
    /**
     * The single entry point whenever the shown week changes. weekCurrent is set first because
     * updateHeader and the request both read it.
     */
    private fun setReferenceDate(date: DateTime) {
        weekCurrent = DateUtils.WeekCorners(date, firstDayOfWeek)
        DateUtils.WeekCorners(date.minusDays(7), firstDayOfWeek)
        DateUtils.WeekCorners(date.plusDays(7), firstDayOfWeek)
        updateHeader()
        fetchTimeSheets()
    }
    
    private fun showInfo(type: INFO_TYPE) {
        // Used here only to hide the loading panel; the next lines then swap the sheet panel for
        // the info panel.
        showTimeSheets()
        infoContainer.visibility = View.VISIBLE
        timeSheetsContainer.visibility = View.GONE
        
        when (type) {
            INFO_TYPE.NO_CONNECTIVITY -> {
                infoContainer.findViewById<TextView>(R.id.text_error_message)?.apply {
                    text = getString(R.string.information_connectivity_title)
                }
                infoContainer.findViewById<TextView>(R.id.text_info_description)?.apply {
                    text = getString(R.string.information_connectivity_description)
                }
                infoContainer.findViewById<ImageView>(R.id.image_info)?.apply {
                    setImageResource(R.drawable.ic_error_no_connectivity)
                }
            }
            INFO_TYPE.ERROR -> {
                infoContainer.findViewById<TextView>(R.id.text_error_message)?.apply {
                    text = getString(R.string.information_no_time_sheets_available_title)
                }
                infoContainer.findViewById<TextView>(R.id.text_info_description)?.apply {
                    text = getString(R.string.information_no_time_sheets_available_description)
                }
                infoContainer.findViewById<ImageView>(R.id.image_info)?.apply {
                    setImageResource(R.drawable.ic_error_please_try_again)
                }
            }
        }
    }
    
    private fun showLoading() {
        timeSheetsContainer.visibility = View.GONE
        infoContainer.visibility = View.GONE
        loadingContainer.visibility = View.VISIBLE
    }
    
    /**
     * setupWeekSelector runs last so that weekSelectorRecycler is assigned before the "this week"
     * handler can run. That handler selects the adapter's center position; the scroll chain then
     * reloads the week if the selection changed.
     */
    fun setupListeners() {
        infoContainer.findViewById<Button>(R.id.button_retry_connection)?.setOnClickListener {
            fetchTimeSheets()
        }
        
        rootView.findViewById<TextView>(R.id.this_week)?.setOnClickListener {
            val adapter = weekSelectorRecycler.adapter as WeekSelectorAdapter
            adapter.selectCurrentWeek()
        }
        
        setupWeekSelector()
    }
    
    /**
     * Returns without building the strip when no activity is attached.
     */
    fun setupWeekSelector() {
        val activity = activity ?: return
        
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.week_selector_list)
        weekSelectorRecycler = recyclerView
        
        val layoutManager = LinearLayoutManager(
            recyclerView.context,
            RecyclerView.HORIZONTAL,
            false
        )
        
        val dividerItemDecoration = DividerItemDecoration(
            recyclerView.context,
            LinearLayoutManager.HORIZONTAL
        )
        
        recyclerView.layoutManager = layoutManager
        
        recyclerView.addItemDecoration(dividerItemDecoration)
        
        recyclerView.adapter = WeekSelectorAdapter(activity)
        
        // Scroll so that the selected week ends up in the middle
        val center = visibleWeekCount / 2
        // Example: with 3 visible weeks, center is 1 and dest is 499. Position 499 is laid out as
        // the first visible item, which puts the selected position 500 in the middle slot.
        val adapter = weekSelectorRecycler.adapter as WeekSelectorAdapter
        val dest = adapter.selectedPosition - center
        
        weekSelectorRecycler.scrollToPosition(dest)
    }
    
    /**
     * The outcome arrives in onSyncSuccess or onSyncError, and both go on to request the time
     * sheets.
     */
    fun startSync() {
        showLoading()
        Log.d("FATimeSheets", "Syncing...")
        SyncUtils.startSync(context, true)
    }
    
    /**
     * Month and year come from the week's start, so a week spanning two months shows the first
     * one. "This week" is disabled while the shown week already contains the current moment.
     */
    fun updateHeader() {
        val month = rootView.findViewById<TextView>(R.id.current_month)
        month.text = weekCurrent.weekStart.format("MMMM", Locale.getDefault())
        
        val year = rootView.findViewById<TextView>(R.id.current_year)
        year.text = weekCurrent.weekStart.format("YYYY", Locale.getDefault())
        
        val thisWeek = rootView.findViewById<TextView>(R.id.this_week)
        val contains = weekCurrent.contains(DateTime.now(TimeZone.getDefault()))
        thisWeek.isEnabled = !contains
    }
    
    /**
     * Drops the previous sheets so that nothing redraws them after the error panel appears.
     */
    fun showLoadError() {
        timeSheets = null
        showInfo(INFO_TYPE.ERROR)
    }
    
    /**
     * Read by the adapter's itemWidth initializer when the adapter is constructed.
     */
    fun getVisibleWeekCountValue(): Int {
        return visibleWeekCount
    }
    
    /**
     * Runs on the main thread through EventBus and does nothing while the activity is finishing. A
     * success event without data is handled like an error, and every other event goes to the base
     * class.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onSyncEvent(event: SyncService.SyncMessage) {
        if (activity != null && activity?.isFinishing == true) {
            return
        }
        
        when (event.syncEvent) {
            FAConstants.SYNC_EVENT.TIMESHEETS_SUCCESS -> {
                if (event.data != null) {
                    Log.d("FATimeSheets", "On TimeSheets Success")
                    // The success payload is expected to be a JSONObject; any other type fails
                    // this cast.
                    timeSheets = TimeSheets(event.data as JSONObject)
                    showTimeSheets()
                    onDataChanged()
                } else {
                    Log.d("FATimeSheets", "On TimeSheets Success with Error")
                    showLoadError()
                }
            }
            FAConstants.SYNC_EVENT.TIMESHEETS_ERROR -> {
                if (event.data != null) {
                    Log.d(
                        "FATimeSheets", "On TimeSheets Error: "
                                + event.data
                    )
                } else {
                    Log.d("FATimeSheets", "On TimeSheets Error: ")
                }
                showLoadError()
            }
            else -> {
                super.onSyncEvent(event)
            }
        }
    }
    
    /**
     * A RESULT_OK from the job screen starts a sync, whose callbacks then request the current week
     * again; any other result for this code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_VIEW_JOB -> {
                if (resultCode == Activity.RESULT_OK) {
                    startSync()
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
    
    /**
     * The snackbar stays until its action is tapped or onSyncSuccess dismisses it. The time sheets
     * are still requested for weekCurrent, so the screen gets server data even though the sync
     * failed.
     */
    override fun onSyncError() {
        Log.d("FATimeSheets", "On Sync Error")
        val snackBar = Snackbar.make(
            rootView,
            R.string.information_request_not_complete,
            Snackbar.LENGTH_INDEFINITE
        ).setAction(
            R.string.button_okay_got_it
        ) { }
        snackBar.show()
        syncSnackbar = snackBar
        
        requestTimeSheets()
    }
    
    /**
     * When the week start setting differs from the value read at creation, the hosting activity is
     * finished and a new TimeSheetsActivity is started, so that a new fragment reads the new
     * setting. Otherwise later fetches skip the sync step.
     */
    override fun onSyncSuccess() {
        super.onSyncSuccess()
        Log.d("FATimeSheets", "On Sync Success")
        syncSnackbar?.dismiss()
        syncSnackbar = null
        
        // The week start setting changed during the sync, so restart the screen
        if (firstDayOfWeek != TimeSheetsSettings.INSTANCE.getWeekStartNumber()) {
            activity?.finish()
            startActivity(Intent(context, TimeSheetsActivity::class.java))
        } else {
            initialSyncDone = true
            requestTimeSheets()
        }
    }
    
    fun clearCache() {
        cache?.clear()
    }
    
    /**
     * Chooses which text and image showInfo puts in the info panel.
     */
    enum class INFO_TYPE {
        NO_CONNECTIVITY, ERROR
    }
    
    class WeekHolder(v: View) : RecyclerView.ViewHolder(v) {
        init {
            v.findViewById<ImageView>(R.id.selected)
            v.findViewById<TextView>(R.id.start_day)
            v.findViewById<TextView>(R.id.end_day)
        }
    }
    
    /**
     * Backs the strip with 1000 virtual positions around a center of 500, which is the week of
     * today. Position p shows the week (p - 500) * 7 days from baseWeek's start. For example,
     * position 498 is two weeks back, which gives roughly 500 weeks each way.
     */
    inner class WeekSelectorAdapter(private val context: Context) :
        RecyclerView.Adapter<WeekHolder>() {
        
        /**
         * Computed once at construction. For example, 1080 px / 3 = 360 px, so exactly
         * visibleWeekCount items span the screen width.
         */
        private val itemWidth: Int =
            context.resources.displayMetrics.widthPixels / getVisibleWeekCountValue()
        
        private val itemCount = 1000
        
        val centerPosition = itemCount / 2
        
        /**
         * Changed only through selectPosition.
         */
        var selectedPosition: Int = centerPosition
            private set
        
        /**
         * Set by selectPosition and cleared by the reload listener. Tapping the already selected
         * week recenters it without loading it again.
         */
        var selectionChanged: Boolean = false
        
        /**
         * Fixed at today's week for the life of the adapter, so positions do not shift if the date
         * changes while the screen is open.
         */
        val baseWeek =
            DateUtils.WeekCorners(
                DateTime.today(TimeZone.getDefault()),
                firstDayOfWeek
            )
        
        override fun getItemCount(): Int {
            return itemCount
        }
        
        override fun onBindViewHolder(holder: WeekHolder, position: Int) {
            // This offset formula is the same one the reload listener uses, so the highlighted
            // week and the loaded week always match.
            val weekOffset = (position - centerPosition) * 7
            
            val dayDate = baseWeek.weekStart.plusDays(weekOffset)
            // Rebuilding WeekCorners snaps the shifted date onto a week that begins on
            // firstDayOfWeek.
            val displayedWeek = DateUtils.WeekCorners(dayDate, firstDayOfWeek)
            
            bindWeekView(holder.itemView, displayedWeek, position == selectedPosition)
            
            holder.itemView.setOnClickListener { selectPosition(position) }
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeekHolder {
            val layout = LayoutInflater
                .from(context).inflate(R.layout.view_date_day, parent, false)
            // Overrides the layout width so each item takes its share of the screen.
            layout.layoutParams.width = itemWidth
            
            return WeekHolder(layout)
        }
        
        // Once scrolling stops after a new selection, load the selected week
        private val onScrollReloadListener: RecyclerView.OnScrollListener =
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (selectionChanged) {
                            val weekOffset = (selectedPosition - centerPosition) * 7
                            val dayDate = baseWeek.weekStart.plusDays(weekOffset)
                            val displayedWeek = DateUtils.WeekCorners(
                                dayDate,
                                firstDayOfWeek
                            )
                            setReferenceDate(displayedWeek.weekStart)
                            // Reset after loading, so later idle states from plain scrolling
                            // trigger no reload.
                            selectionChanged = false
                        }
                    }
                }
            }
        
        // Once the jump to an off-screen item stops, center that item
        private val onFinishScrollListener: RecyclerView.OnScrollListener =
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The item is now laid out, so this second call takes the centering branch
                        // and attaches the reload listener.
                        scrollToPosition(selectedPosition)
                    }
                }
            }
        
        fun selectCurrentWeek() {
            // Also reloads the week when the selection was elsewhere.
            selectPosition(centerPosition)
        }
        
        /**
         * Works in two phases. An item that is not laid out is smooth-scrolled into view first,
         * and the finish listener then calls back here. A visible item is shifted so its left edge
         * lands at (recyclerWidth - itemWidth) / 2. Example: with width 1080 and item 360 the
         * target is 360; an item at x 720 scrolls by 360.
         */
        fun scrollToPosition(position: Int) {
            val viewAtPosition =
                (weekSelectorRecycler.layoutManager as LinearLayoutManager).findViewByPosition(position)
            
            // Detaching both listeners first keeps at most one attached, so no stale listener
            // reacts to this scroll.
            weekSelectorRecycler.removeOnScrollListener(onFinishScrollListener)
            weekSelectorRecycler.removeOnScrollListener(onScrollReloadListener)
            
            if (viewAtPosition == null) {
                weekSelectorRecycler.addOnScrollListener(onFinishScrollListener)
                weekSelectorRecycler.smoothScrollToPosition(position)
            } else {
                val coordinates = IntArray(2)
                viewAtPosition.getLocationOnScreen(coordinates)
                val parent = weekSelectorRecycler.width
                val center = parent / 2 - viewAtPosition.width / 2
                val offset = coordinates[0] - center
                
                weekSelectorRecycler.addOnScrollListener(onScrollReloadListener)
                weekSelectorRecycler.smoothScrollBy(offset, 0)
            }
        }
        
        /**
         * Notifies both the old and the new position so that both highlights redraw. The scroll
         * chain then reloads the week only if the position changed.
         */
        fun selectPosition(position: Int) {
            val oldPosition = selectedPosition
            selectionChanged = oldPosition != position
            selectedPosition = position
            
            notifyItemChanged(position)
            notifyItemChanged(oldPosition)
            
            scrollToPosition(position)
        }
    }
    
    /**
     * Returns without binding when no activity is attached. With density 3, the extra padding is 6
     * px.
     */
    private fun bindWeekView(weekView: View, week: DateUtils.WeekCorners, isSelected: Boolean) {
        val activity = activity ?: return
        
        val textColorDefaultInt = activity.getColor(
            R.color.default_white
        )
        val textColorSelectedInt = activity.getColor(
            R.color.dark_blue
        )
        val textColor = if (isSelected) textColorSelectedInt else textColorDefaultInt
        val background = if (isSelected) R.drawable.selected_text_background_oval
        else R.drawable.default_text_background_oval
        val pxExtraSingleDigit = (resources.displayMetrics.density * 2).toInt()
        
        val selected = weekView.findViewById<ImageView>(R.id.selected)
        selected.visibility = UIUtils.toVisibility(isSelected)
        
        val dateStartsDate = weekView.findViewById<TextView>(R.id.start_day)
        dateStartsDate.setTextColor(textColor)
        dateStartsDate.setBackgroundResource(background)
        // Days below 10 get a leading zero, for example 7 becomes 07, so each corner shows two
        // digits.
        dateStartsDate.text = week.weekStart.day.toString().padStart(2, '0')
        // Extra right padding when the day number starts with '1'
        val extraRight =
            if (dateStartsDate.text[0] == '1') pxExtraSingleDigit else 0
        dateStartsDate.setPadding(0, 0, extraRight, 0)
        
        val dateStartsDay = weekView.findViewById<TextView>(R.id.start_weekday)
        dateStartsDay.text = week.weekStart.format("WWW", Locale.getDefault())
        
        val dateStartsMonth = weekView.findViewById<TextView>(R.id.start_month)
        dateStartsMonth.text = week.weekStart.format("MMM", Locale.getDefault())
        
        val dateEndsDate = weekView.findViewById<TextView>(R.id.end_day)
        dateEndsDate.setTextColor(textColor)
        dateEndsDate.setBackgroundResource(background)
        dateEndsDate.text = week.weekEnd.day.toString().padStart(2, '0')
        // Same padding rule as the start day, applied to the end day.
        val paddingRight = if (dateEndsDate.text[0] == '1') pxExtraSingleDigit else 0
        dateEndsDate.setPadding(0, 0, paddingRight, 0)
        
        val dateEndsDay = weekView.findViewById<TextView>(R.id.end_weekday)
        dateEndsDay.text = week.weekEnd.format("WWW", Locale.getDefault())
        
        val dateEndsMonth = weekView.findViewById<TextView>(R.id.end_month)
        dateEndsMonth.text = week.weekEnd.format("MMM", Locale.getDefault())
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the cache together with the fragment's views.
        clearCache()
    }
    
    companion object {
        /**
         * Stays in effect if updateVisibleWeekCount finds no context.
         */
        private const val DEFAULT_VISIBLE_WEEK_COUNT = 3
        /**
         * Must match the case checked in onActivityResult.
         */
        private const val REQUEST_CODE_VIEW_JOB = 1827
    }
}
