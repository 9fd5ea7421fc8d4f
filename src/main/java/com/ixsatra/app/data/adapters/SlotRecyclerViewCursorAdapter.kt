/*
 * Feeds a RecyclerView from one cursor. Row 0 of the cursor is a dashboard summary, and every
 * later row is a job slot, an unavailability entry or an empty-state message. getItemViewType
 * inspects each row's columns to choose a layout, onCreateViewHolder inflates the matching holder,
 * and bindViewHolder fills it from the cursor's current row. Dashboard tile taps and spinner
 * choices only update selectedState or translate the spinner index, then report through the
 * listener fields. Job and unavailability binds briefly step the shared cursor to the previous row
 * to decide on a date header, then step back so later reads still see their own row.
 */
package com.ixsatra.app.data.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.data.Selected
import com.ixsatra.app.data.db.SlotContentProvider
import com.ixsatra.app.data.db.stores.JobDbStore
import com.ixsatra.app.jobs.ConfigurableFieldType
import com.ixsatra.app.jobs.JobConfigFieldsUtils
import com.ixsatra.app.utils.ActionLogProcessor
import com.ixsatra.app.utils.CrewMember
import com.ixsatra.app.utils.DateUtils
import com.ixsatra.app.utils.JobUtils
import com.ixsatra.app.utils.LogentriesUtils
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.SystemUtils
import com.ixsatra.app.widgets.PieChartView
import com.ixsatra.app.widgets.PieDetailsItem
import com.ixsatra.app.widgets.TitleValueUIControl

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

import org.json.JSONObject

import hirondelle.date4j.DateTime

/**
 * The adapter also serves as the time spinner's OnItemSelectedListener, because onCreateViewHolder
 * passes the adapter itself into every DashboardViewHolder. All holders bind against one shared
 * cursor, so any code that moves it has to return it to the row it found.
 */
@SuppressLint("Range", "NotifyDataSetChanged")
class SlotRecyclerViewCursorAdapter(val context: Context, cursor: Cursor?) : CursorRecyclerViewAdapter<RecyclerView.ViewHolder>(context, cursor), AdapterView.OnItemSelectedListener {
    // region Debug performance
    private var totalBindTime: Long = 0
    /**
     * Number of binds timed so far; totalBindTime divided by this gives the mean bind time in
     * milliseconds.
     */
    private var bindCount = 0
    /**
     * Starts at 1000 ms, so the first bind that takes less than a second replaces it.
     */
    private var minBindTime: Long = 1000
    private var maxBindTime: Long = 0
    // endregion
    private val viewTypeDashboard = 1
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; any code
     * other than the four non-job ones inflates a job row.
     */
    private val viewTypeJob = 2
    private val viewTypeEmpty = 3
    private val viewTypeEmptySearching = 4
    private val viewTypeUnavailability = 5
    /**
     * Side of the square pie bitmap in pixels, used both for the chart view's layout params and
     * for Bitmap.createBitmap.
     */
    val pieChartSize = 140
    /**
     * Passed as each of the four trailing arguments of PieChartView.setLayout.
     */
    val pieStrokeWidth = 5
    // Dashboard state filter: 0 none, 1 total, 2 active, 3 paused, 4 completed
    var selectedState: Int = 0
    /**
     * Ordinal of a JobDbStore.TimespanFilter. It is only read when a dashboard holder is created,
     * to preselect the spinner.
     */
    var timespanFilter = JobDbStore.TimespanFilter.TODAY.ordinal
    var timeSelectorListener: OnTimeSelectorListener? = null
    var stateSelectorListener: OnStateSelectorListener? = null
    var slotSelectorListener: OnSlotSelectorListener? = null
    /**
     * The label strings are read from resources once in init, so binding a row never looks them up
     * again.
     */
    val noAssetsText: String
    val customerLabel: String
    val assetLabel: String
    val moreAssetsFormat: String
    val slotsLabel: String
    /**
     * Each dashboard tile toggles its own code: tapping the tile that is already selected resets
     * to 0, otherwise that tile's code is selected. Example: with selectedState 2, tapping active
     * gives 0 and tapping paused gives 3. The new value is only stored and reported here; the tile
     * highlights change the next time the dashboard row is bound.
     */
    private val stateClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.dashboard_active -> {
                selectedState = if (selectedState != 2) {
                    2
                } else {
                    0
                }
                stateSelectorListener?.onStateSelected(selectedState)
            }
            R.id.dashboard_completed -> {
                selectedState = if (selectedState != 4) {
                    4
                } else {
                    0
                }
                stateSelectorListener?.onStateSelected(selectedState)
            }
            R.id.dashboard_paused -> {
                selectedState = if (selectedState != 3) {
                    3
                } else {
                    0
                }
                stateSelectorListener?.onStateSelected(selectedState)
            }
            R.id.dashboard_total -> {
                selectedState = if (selectedState != 1) {
                    1
                } else {
                    0
                }
                stateSelectorListener?.onStateSelected(selectedState)
            }
        }
    }

    /**
     * Receives the timespan ordinal produced by onItemSelected, not the raw spinner index.
     */
    fun interface OnTimeSelectorListener {
        fun onTimespanSelected(selected: Int)
    }

    /**
     * Receives the toggled dashboard state code, where 0 means no state is selected.
     */
    fun interface OnStateSelectorListener {
        fun onStateSelected(selected: Int)
    }

    /**
     * Callbacks for row taps; position is passed as null when the row was bound with a null
     * cursor.
     */
    interface OnSlotSelectorListener {
        fun onSlotClicked(position: Int?, slotUuid: String?, jobUuid: String?)
        /**
         * rowUuid comes from the ut_row_uuid column and slotUuid from slot_uuid, each only when
         * the bound cursor had that column.
         */
        fun onUnavailabilityClicked(position: Int?, slotUuid: String?, rowUuid: String?)
    }

    /**
     * Initialize the adapter.
     */
    init {
        val resources = context.resources
        noAssetsText = resources.getString(R.string.job_list_no_assets)
        customerLabel = resources.getString(R.string.job_list_label_customer)
        assetLabel = resources.getString(R.string.job_list_label_asset)
        moreAssetsFormat = resources.getString(R.string.job_list_more_assets)
        slotsLabel = resources.getString(R.string.job_list_slots)
    }

    /**
     * Position 0 is always the dashboard. For any other position the cursor is moved to that row,
     * inspected, and moved back, so the position a caller left it on is preserved.
     */
    override fun getItemViewType(position: Int): Int {
        var viewType = viewTypeJob

        // Check the cursor and move it back
        if (position == 0) {
            viewType = viewTypeDashboard
        } else {
            val cursorPos = cursor!!.position
            cursor!!.moveToPosition(position)
            // The two empty-message columns are tested by presence only, so a cursor that carries
            // either one makes every non-dashboard row an empty-state row. ut_name, by contrast,
            // must also hold a non-blank value in this particular row.
            val hasEmptyMessageColumn = cursor!!.getColumnIndex(SlotContentProvider.emptyMessageColumn) != -1
            val hasEmptySubMessageColumn = cursor!!.getColumnIndex(SlotContentProvider.emptySubMessageColumn) != -1
            val hasUUColumn = cursor!!.getColumnIndex("ut_name") != -1 && StringUtils.isNotBlank(cursor!!.getString(cursor!!.getColumnIndex("ut_name")))
            cursor!!.moveToPosition(cursorPos)
            // The order decides ties: the sub-message column wins over the plain message column,
            // which wins over unavailability, and rows matching none stay job rows.
            if (hasEmptySubMessageColumn) {
                // the empty message layout
                viewType = viewTypeEmptySearching
            } else if (hasEmptyMessageColumn) {
                // the empty message layout
                viewType = viewTypeEmpty
            } else if (hasUUColumn) {
                viewType = viewTypeUnavailability
            }
        }
        return viewType
    }

    /**
     * Dispatches on the holder's class and reads the cursor at its current row. With a null cursor
     * the dashboard draws an all-zero pie, and the other holders keep their previous text.
     */
    override fun bindViewHolder(holder: RecyclerView.ViewHolder?, cursor: Cursor?) {
        val startTime = System.currentTimeMillis()
        if (holder is DashboardViewHolder) {
            var total = 0
            if (cursor != null) {
                val totalIndex = cursor.getColumnIndex(SlotContentProvider.totalSlotsColumn)
                // Each count is read twice from the same column: as text for the label and as an
                // int for the pie chart.
                holder.totalText.text = cursor.getString(totalIndex)
                total = cursor.getInt(totalIndex)
            }
            var scheduled = 0
            if (cursor != null) {
                val scheduledIndex = cursor.getColumnIndex(SlotContentProvider.scheduledSlotsColumn)
                holder.scheduledText.text = cursor.getString(scheduledIndex)
                scheduled = cursor.getInt(scheduledIndex)
            }
            var active = 0
            if (cursor != null) {
                val activeIndex = cursor.getColumnIndex(SlotContentProvider.activeSlotsColumn)
                holder.activeText.text = cursor.getString(activeIndex)
                active = cursor.getInt(activeIndex)
            }
            var paused = 0
            if (cursor != null) {
                val pausedIndex =
                    cursor.getColumnIndex(SlotContentProvider.pausedSlotsColumn)
                holder.pausedText.text = cursor.getString(pausedIndex)
                paused = cursor.getInt(pausedIndex)
            }
            var completed = 0
            if (cursor != null) {
                val completedIndex =
                    cursor.getColumnIndex(SlotContentProvider.completedSlotsColumn)
                holder.completedText.text = cursor.getString(completedIndex)
                completed = cursor.getInt(completedIndex)
            }
            val travelling = if (cursor != null) cursor.getInt(
                cursor.getColumnIndex(SlotContentProvider.travellingSlotsColumn)
            ) else 0
            holder.renderPieChart(total, scheduled, active, paused, completed, travelling)
            // Passing 0 to setBackgroundResource removes the background, so at most one tile is
            // highlighted, and none when selectedState is 0.
            holder.totalGroup.setBackgroundResource(if (selectedState == 1) R.drawable.dashboard_selected_bg else 0)
            holder.activeGroup.setBackgroundResource(if (selectedState == 2) R.drawable.dashboard_inprogress_bg else 0)
            holder.pausedGroup.setBackgroundResource(if (selectedState == 3) R.drawable.dashboard_waiting_bg else 0)
            holder.completedGroup.setBackgroundResource(if (selectedState == 4) R.drawable.dashboard_completed_bg else 0)
        } else if (holder is JobViewHolder) {
            // The click listener is reattached on every bind and reads slotUuid and jobUuid from
            // the holder at tap time, so it always uses the row the holder shows now.
            holder.bind(cursor)
            holder.container.setOnClickListener {
                // The whole list is redrawn because each job row sets its selection marker in bind
                // by comparing its uuids with Selected. The previously selected row therefore has
                // to be rebound to clear its marker.
                Selected.selectSlotAndJob(
                    holder.slotUuid, holder.jobUuid
                )
                this@SlotRecyclerViewCursorAdapter.notifyDataSetChanged()
                if (this@SlotRecyclerViewCursorAdapter.slotSelectorListener != null) {
                    this@SlotRecyclerViewCursorAdapter.slotSelectorListener!!.onSlotClicked(
                        if (cursor != null) holder.adapterPosition else null,
                        holder.slotUuid,
                        holder.jobUuid
                    )
                }
            }
        } else if (holder is EmptyViewHolder) {
            // Only the message column is read here; EmptySearchingViewHolder reads the sub-message
            // column as well.
            if (cursor != null) {
                val messageIndex = cursor.getColumnIndex(SlotContentProvider.emptyMessageColumn)
                holder.messageText.text = cursor.getString(messageIndex)
            }
        } else if (holder is EmptySearchingViewHolder) {
            if (cursor != null) {
                val messageIndex = cursor.getColumnIndex(SlotContentProvider.emptyMessageColumn)
                holder.messageText.text = cursor.getString(messageIndex)
            }
            if (cursor != null) {
                val subMessageIndex =
                    cursor.getColumnIndex(SlotContentProvider.emptySubMessageColumn)
                holder.subMessageText.text = cursor.getString(subMessageIndex)
            }
        } else if (holder is UnavailabilityViewHolder) {
            // Unavailability taps only notify the listener; unlike job taps, they neither change
            // Selected nor redraw the list.
            holder.bind(cursor)
            holder.container.setOnClickListener {
                if (this@SlotRecyclerViewCursorAdapter.slotSelectorListener != null) {
                    this@SlotRecyclerViewCursorAdapter.slotSelectorListener!!.onUnavailabilityClicked(
                        if (cursor != null) holder.adapterPosition else null,
                        holder.slotUuid,
                        holder.rowUuid
                    )
                }
            }
        }
        // The measured time covers the whole dispatch, including the dashboard's pie bitmap
        // drawing.
        val endTime = System.currentTimeMillis()
        val bindTime = endTime - startTime

        // Performance stats
        totalBindTime += bindTime
        // Example: binds of 4, 9 and 2 ms leave totalBindTime 15, bindCount 3, minBindTime 2 and
        // maxBindTime 9.
        bindCount++
        if (bindTime < minBindTime) {
            minBindTime = bindTime
        }
        if (bindTime > maxBindTime) {
            maxBindTime = bindTime
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The four dashboard tiles share stateClickListener, which tells them apart by view id.
        // Inflation uses attachToRoot false because RecyclerView attaches item views itself.
        return if (viewType == viewTypeDashboard) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_dashboard, parent, false)
            val btnTotal = view.findViewById<ViewGroup>(R.id.dashboard_total)
            btnTotal?.setOnClickListener(stateClickListener)
            val btnActive = view.findViewById<ViewGroup>(R.id.dashboard_active)
            btnActive?.setOnClickListener(stateClickListener)
            val btnPaused = view.findViewById<ViewGroup>(R.id.dashboard_paused)
            btnPaused?.setOnClickListener(stateClickListener)
            val btnComplete = view.findViewById<ViewGroup>(R.id.dashboard_completed)
            btnComplete?.setOnClickListener(stateClickListener)
            DashboardViewHolder(view, this)
        } else if (viewType == viewTypeEmpty) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_empty, parent, false)
            EmptyViewHolder(view)
        } else if (viewType == viewTypeEmptySearching) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_empty_searching, parent, false)
            EmptySearchingViewHolder(view)
        } else if (viewType == viewTypeUnavailability) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_unavailability, parent, false)
            UnavailabilityViewHolder(view)
        } else {
            // Any unrecognised view type, including viewTypeJob, falls through to a job row.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_slot, parent, false)
            JobViewHolder(view)
        }
    }

    /**
     * Converts a spinner index into a TimespanFilter ordinal using the exact inverse of
     * timespanToSpinnerIndex. Example: index 2 gives ordinal 0, and timespanToSpinnerIndex(0)
     * gives 2. An index outside 0..5 falls back to TODAY's ordinal. timespanFilter itself is not
     * updated here; the result is only reported to timeSelectorListener.
     */
    override fun onItemSelected(adapterView: AdapterView<*>?, arg1: View?, position: Int, arg3: Long) {
        val timespan = when (position) {
            0 -> 1
            1 -> 5
            2 -> 0
            3 -> 4
            4 -> 2
            5 -> 3
            else -> JobDbStore.TimespanFilter.TODAY.ordinal
        }
        timeSelectorListener?.onTimespanSelected(timespan)
    }

    /**
     * Clearing the spinner selection sends no callback, so the current filter stays.
     */
    override fun onNothingSelected(arg0: AdapterView<*>?) {}

    /**
     * Returns the index in the spinner view that map to the given timespan filter.
     *
     * @param timespan Timespan filter.
     * @return Index in the spinner view.
     */
    fun timespanToSpinnerIndex(timespan: Int): Int {
        // Any ordinal outside 0..5 selects the first spinner entry.
        return when (timespan) {
            0 -> 2
            1 -> 0
            2 -> 4
            3 -> 5
            4 -> 3
            5 -> 1
            else -> 0
        }
    }

    /**
     * Holder for row 0. When created by onCreateViewHolder, its listener argument is the adapter
     * itself.
     */
    inner class DashboardViewHolder(view: View, private val itemSelectedListener: AdapterView.OnItemSelectedListener?) :
        RecyclerView.ViewHolder(view) {
        val totalText: TextView = itemView.findViewById(R.id.dashboard_total_text)
        /**
         * Bound to the dashboard_unavailable_text view, which bindViewHolder fills with the
         * scheduled slot count.
         */
        val scheduledText: TextView = itemView.findViewById(R.id.dashboard_unavailable_text)
        val activeText: TextView = itemView.findViewById(R.id.dashboard_active_text)
        val pausedText: TextView = itemView.findViewById(R.id.dashboard_paused_text)
        val completedText: TextView = itemView.findViewById(R.id.dashboard_completed_text)
        val pieImage: ImageView = itemView.findViewById(R.id.pie_image)
        val timeSpinner: Spinner = itemView.findViewById(R.id.spinner)
        val totalGroup: ViewGroup = itemView.findViewById(R.id.dashboard_total)
        val activeGroup: ViewGroup = itemView.findViewById(R.id.dashboard_active)
        val pausedGroup: ViewGroup = itemView.findViewById(R.id.dashboard_paused)
        val completedGroup: ViewGroup = itemView.findViewById(R.id.dashboard_completed)

        /**
         * The spinner is positioned only here, when the holder is created. A later change to
         * timespanFilter therefore appears in the spinner only on a newly created dashboard
         * holder.
         */
        init {
            // Spinner click listener
            if (itemSelectedListener != null) {
                // With a null listener the spinner gets no selection callback.
                timeSpinner.onItemSelectedListener = itemSelectedListener
            }

            // Updating the spinner view
            timeSpinner.setSelection(timespanToSpinnerIndex(timespanFilter))
        }

        /**
         * Draws the counts into a PieChartView that is never attached to a window, then copies
         * that drawing into a bitmap shown by pieImage. A new view and a new bitmap are built on
         * every dashboard bind.
         */
        fun renderPieChart(total: Int, scheduled: Int, active: Int, paused: Int, completed: Int, travelling: Int) {
            // Chart
            val pieChartView = PieChartView(context)
            pieChartView.layoutParams = ViewGroup.LayoutParams(pieChartSize, pieChartSize)
            pieChartView.setLayout(pieChartSize, pieChartSize, pieStrokeWidth, pieStrokeWidth, pieStrokeWidth, pieStrokeWidth)
            pieChartView.setSkinParams(0)
            val pieData = ArrayList<PieDetailsItem>(4)
            // Only positive counts become slices, in the order active, paused, scheduled,
            // completed. Example: active 3, paused 0, scheduled 2 and completed 5 give three
            // slices of 3, 2 and 5. These are handed to setData together with the separately read
            // total.
            if (active > 0) {
                val pieItem = PieDetailsItem()
                pieItem.value = active
                pieItem.color = FAApplication.getContext().getColor(R.color.inprogress)
                pieData.add(pieItem)
            }
            if (paused > 0) {
                val pieItem = PieDetailsItem()
                pieItem.value = paused
                pieItem.color = FAApplication.getContext().getColor(R.color.waiting)
                pieData.add(pieItem)
            }
            if (scheduled > 0) {
                val pieItem = PieDetailsItem()
                pieItem.value = scheduled
                pieItem.color = FAApplication.getContext().getColor(R.color.scheduled)
                pieData.add(pieItem)
            }
            if (completed > 0) {
                val pieItem = PieDetailsItem()
                pieItem.value = completed
                pieItem.color = FAApplication.getContext().getColor(R.color.completed)
                pieData.add(pieItem)
            }
            pieChartView.setData(pieData, total)
            pieChartView.invalidate()

            // Set the pie chart as the drawable on the image view
            val bitmap: Bitmap = Bitmap.createBitmap(pieChartSize, pieChartSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Drawing the detached view directly onto a canvas backed by the new bitmap captures
            // the chart at pieChartSize by pieChartSize pixels.
            pieChartView.draw(canvas)
            pieImage.setImageBitmap(bitmap)
        }
    }

    /**
     * Holds references and common functionality for Cursor Adapter list items for Slots.
     */
    inner class JobViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ViewGroup = itemView.findViewById(R.id.container)
        /**
         * Shown only when both this row's slot uuid and its job uuid match the current selection
         * held by Selected.
         */
        val selectedView: View = itemView.findViewById(R.id.selected)
        val titleText: TextView = itemView.findViewById(R.id.title)
        val addressText: TextView = itemView.findViewById(R.id.line1)
        val assetCountText: TextView = itemView.findViewById(R.id.more_assets)
        /**
         * Cleared on every bind, then refilled with one control per detail block and per
         * configurable field, so recycled holders never accumulate views.
         */
        val extraFieldsContainer: LinearLayout = itemView.findViewById(R.id.extraFieldsContainer)
        val timeGroup: ViewGroup = itemView.findViewById(R.id.time_box)
        val startTimeText: TextView = itemView.findViewById(R.id.time)
        val endTimeText: TextView = itemView.findViewById(R.id.end_time)
        val timeslotText: TextView = itemView.findViewById(R.id.timeslot)
        val jobIdText: TextView = itemView.findViewById(R.id.job_id)
        val stateIcon: ImageView = itemView.findViewById(R.id.state_icon)
        val durationText: TextView = itemView.findViewById(R.id.duration)
        val slotStateIcon: ImageView = itemView.findViewById(R.id.slot_state)
        val crewRoleText: TextView = itemView.findViewById(R.id.crew_role)
        /**
         * iconPadding and maxTextWidth are measured once in init and reused on every bind.
         */
        private val iconPadding: Int
        /**
         * Captured from titleText on the first bind so that the italic style used for the no-asset
         * warning can be undone when the holder is reused for another row.
         */
        private var typeface: Typeface? = null
        private val maxTextWidth: Int
        /**
         * Set on each bind and read by the click listener at tap time.
         */
        var slotUuid: String? = null
        var jobUuid: String? = null

        /**
         * Joins the location name, street, locality, region, postcode and country, trimming each
         * part, skipping blank ones and separating the rest with ", ". Example: " Depot ", a blank
         * street and "Northtown" followed by blank parts give "Depot, Northtown". A null cursor
         * yields an empty string.
         */
        private fun buildAddress(cursor: Cursor?): String {
            val parts: MutableList<String> = ArrayList()
            var thisPart: String?

            // Location name
            thisPart = cursor?.getString(cursor.getColumnIndex("location_name"))
            if (StringUtils.isNotBlank(thisPart)) {
                parts.add(thisPart!!.trim())
            }

            // Street address
            thisPart = cursor?.getString(cursor.getColumnIndex("street_name"))
            if (StringUtils.isNotBlank(thisPart)) {
                parts.add(thisPart!!.trim())
            }

            // Locality
            thisPart = cursor?.getString(cursor.getColumnIndex("locality"))
            if (StringUtils.isNotBlank(thisPart)) {
                parts.add(thisPart!!.trim())
            }

            // Region
            thisPart = cursor?.getString(cursor.getColumnIndex("region"))
            if (StringUtils.isNotBlank(thisPart)) {
                parts.add(thisPart!!.trim())
            }

            // Postcode
            thisPart = cursor?.getString(cursor.getColumnIndex("postcode"))
            if (StringUtils.isNotBlank(thisPart)) {
                parts.add(thisPart!!.trim())
            }

            // Country
            thisPart = cursor?.getString(cursor.getColumnIndex("country"))
            if (StringUtils.isNotBlank(thisPart)) {
                parts.add(thisPart!!.trim())
            }
            return TextUtils.join(", ", parts)
        }

        /**
         * Binds only cursors that carry a job_uuid column; otherwise the holder keeps what it
         * showed before. Reads the current row, and briefly the previous row for the date header.
         */
        fun bind(cursor: Cursor?) {
            if (cursor != null && cursor.getColumnIndex("job_uuid") != -1) {
                // Check if the entity is a job or a quote.
                val quoteStateColumn = cursor.getColumnIndex("quote_state")
                // A row is a quote when quote_state exists, is non-null and is at least 0, so -1
                // or NULL means a job. The flag is passed on to addFieldView and
                // ActionLogProcessor.
                val isQuote =
                    quoteStateColumn > -1 && !cursor.isNull(quoteStateColumn) && cursor.getInt(quoteStateColumn) > -1

                // Clear any child views and re-create.
                extraFieldsContainer.removeAllViews()
                // The uuids are kept on the holder for the click listener, and the item view is
                // tagged with the slot uuid.
                jobUuid = cursor.getString(cursor.getColumnIndex("job_uuid"))
                slotUuid = cursor.getString(cursor.getColumnIndex("slot_uuid"))
                itemView.tag = slotUuid

                // Update the details.
                assetCountText.visibility = View.GONE
                if (typeface == null) {
                    // Remember the font we're using in usual circumstances.
                    typeface = titleText.typeface
                }
                // The job's own asset columns take precedence over the acc_asset_* columns. The
                // uuid, name and serial are all taken from the same set, so values from the two
                // sets are never mixed.
                val hasJobAsset =
                    StringUtils.isNotBlank(cursor.getString(cursor.getColumnIndex("job_asset_uuid")))
                val hasAccAsset =
                    StringUtils.isNotBlank(cursor.getString(cursor.getColumnIndex("acc_asset_uuid")))
                val assetUuid: String? = if (hasJobAsset) {
                    cursor.getString(cursor.getColumnIndex("job_asset_uuid"))
                } else if (hasAccAsset) {
                    cursor.getString(cursor.getColumnIndex("acc_asset_uuid"))
                } else {
                    null
                }
                val assetName: String? = if (hasJobAsset) {
                    cursor.getString(cursor.getColumnIndex("job_asset_name"))
                } else if (hasAccAsset) {
                    cursor.getString(cursor.getColumnIndex("acc_asset_name"))
                } else {
                    null
                }
                val assetSerial: String? = if (hasJobAsset) {
                    cursor.getString(cursor.getColumnIndex("job_asset_serial"))
                } else if (hasAccAsset) {
                    cursor.getString(cursor.getColumnIndex("acc_asset_serial"))
                } else {
                    null
                }
                // Example: asset_count 3 shows moreAssetsFormat with 2, counting the assets beyond
                // the one displayed.
                val assetCount =
                    cursor.getInt(cursor.getColumnIndex("asset_count"))
                val settings = FAApplication.getSettings()
                // The setting swaps the layout. With it on, the asset becomes the title and the
                // customer plus address go into a detail control. With it off, the customer
                // becomes the title, the address becomes the second line and the asset becomes a
                // detail control.
                if (settings.isAssetNameInJobsList) {
                    // Asset details on title, customer & address as traditional details
                    if (StringUtils.isNotBlank(assetUuid)) {
                        titleText.text = assetName
                        titleText.setTextColor(
                            context.resources.getColor(R.color.colorTextDarkLight)
                        )
                        titleText.setTypeface(typeface)
                        if (!StringUtils.isBlank(assetSerial)) {
                            addressText.text = assetSerial
                            addressText.visibility = View.VISIBLE
                        } else {
                            addressText.visibility = View.GONE
                        }
                        if (assetCount > 1) {
                            assetCountText.visibility = View.VISIBLE
                            assetCountText.text = String.format(moreAssetsFormat, assetCount - 1)
                        }
                    } else {
                        // Show no asset warning.
                        titleText.text = noAssetsText
                        titleText.setTextColor(
                            context.resources.getColor(R.color.colorTextDarkMuted)
                        )
                        // Italic marks the warning; every other branch restores the cached
                        // typeface.
                        titleText.setTypeface(typeface, Typeface.ITALIC)
                        addressText.visibility = View.GONE
                    }
                    val hasCustomerNameField = cursor.getColumnIndex("customer_name") != -1
                    val customerName: String? = if (hasCustomerNameField) cursor.getString(cursor.getColumnIndex("customer_name")) else null
                    // When the customer_name column exists, the name is followed by a CRLF and
                    // then the address. A null name still produces that line break, leaving an
                    // empty first line.
                    val details: String = (if (hasCustomerNameField) "${customerName.orEmpty()}\r\n" else "") + buildAddress(cursor)
                    extraFieldsContainer.addView(TitleValueUIControl(context, customerLabel, details))
                    val jobIdIndex = cursor.getColumnIndex("job_id")
                    if (jobIdIndex != -1) {
                        jobIdText.text = cursor.getString(jobIdIndex)
                    }
                } else {
                    // Customer details on the title, address and job number
                    val customerNameIndex = cursor.getColumnIndex("customer_name")
                    // customer_name and job_id are optional columns; when one is absent, its view
                    // keeps the text it already had.
                    if (customerNameIndex != -1) {
                        titleText.text = cursor.getString(customerNameIndex)
                    }
                    val jobIdIndex = cursor.getColumnIndex("job_id")
                    if (jobIdIndex != -1) {
                        jobIdText.text = cursor.getString(jobIdIndex)
                    }
                    addressText.text = buildAddress(cursor)
                    // The address line is hidden when every part was blank.
                    addressText.visibility = if (StringUtils.isBlank(addressText.text.toString())) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                    titleText.setTextColor(context.resources.getColor(R.color.colorTextDarkLight))
                    titleText.setTypeface(typeface)

                    // Asset item.
                    if (StringUtils.isNotBlank(assetUuid)) {
                        // Detail text is the asset name, followed on separate lines by the serial
                        // and the extra-assets count, each only when present.
                        var details = "$assetName"
                        details += if (!assetSerial.isNullOrEmpty()) "\r\n$assetSerial" else ""
                        details += if (assetCount > 1) "\r\n" + String.format(moreAssetsFormat, assetCount - 1) else ""
                        extraFieldsContainer.addView(TitleValueUIControl(context, assetLabel, details))
                    }
                }

                // Job level custom fields.
                val configurableFields = JobConfigFieldsUtils.INSTANCE.loadConfigurableFields()
                for (field in configurableFields) {
                    val fieldType = field.type
                    if (fieldType == ConfigurableFieldType.CoreField.instance.key) {
                        val jobDescription = cursor.getString(cursor.getColumnIndex("job_description"))
                        field.value =
                            if (jobDescription != null) jobDescription else ""
                    } else if (fieldType == ConfigurableFieldType.CustomField.instance.key) {
                        val jobCustomFields = cursor.getString(cursor.getColumnIndex("job_custom_fields"))
                        field.value =
                            if (jobCustomFields != null) jobCustomFields else ""
                    }
                    JobConfigFieldsUtils.INSTANCE.addFieldView(field, extraFieldsContainer, context, isQuote, false)
                }

                // Multiple crew members? Load the action log & show crew.
                var crewMap: Map<String, CrewMember>
                // Any exception while reading or parsing the action log is logged with the job
                // uuid and, when the column exists, the raw log text. The row then continues with
                // an empty crew map.
                try {
                    // Check action logs for crew
                    val actionLogContent =
                        cursor.getString(cursor.getColumnIndex("action_log"))
                    // ActionLogProcessor derives the crew map from the parsed log, using the quote
                    // flag as well.
                    val actionLog = JSONObject(actionLogContent)
                    val processor = ActionLogProcessor(actionLog, isQuote)
                    crewMap = processor.crewMap
                } catch (e: Exception) {
                    val sb = StringBuilder()
                    sb.append(" message: ")
                        .append("Error retrieving/parsing action log for crew in Job Slot")
                        .append(" job_uuid: ").append(jobUuid)
                        .append(" jira_ticket: EN-4638")
                    val index = cursor.getColumnIndex("action_log")
                    if (index != -1) {
                        sb.append(" action_log: ").append(cursor.getString(index))
                    } else {
                        sb.append(" reason: action_log column not present in cursor")
                    }
                    LogentriesUtils.logException(e, sb.toString())
                    crewMap = HashMap()
                }
                // Removed crew members are ignored for the count, the role label and the transit
                // check alike.
                val filteredCrew = ArrayList<CrewMember>()
                for (crew in crewMap.values) {
                    if (!crew.isRemoved) {
                        filteredCrew.add(crew)
                    }
                }
                // More than one remaining crew member turns on both the role label and the job
                // state icon; one member or none hides both.
                val multipleCrew = filteredCrew.size > 1

                // Am I the team leader?
                val assignedTo = cursor.getString(cursor.getColumnIndex("assignee_ref"))
                // The user counts as lead when assignee_ref equals the settings' userUuidOrMobile;
                // a null assignee counts as crew.
                val amTeamLeader = assignedTo?.let {
                    it == FAApplication.getSettings().userUuidOrMobile
                } ?: false
                if (multipleCrew) {
                    crewRoleText.visibility = View.VISIBLE
                    crewRoleText.text = if (amTeamLeader) "lead" else "crew"
                } else {
                    crewRoleText.visibility = View.GONE
                }
                // True when any remaining crew member is in transit; the flag is passed to both
                // status icon lookups.
                var isInTransit = false
                for (crew in filteredCrew) {
                    if (crew.isInTransit) {
                        // As soon as we find one in transit, that is good enough.
                        isInTransit = true
                        break
                    }
                }
                // The job id must fit within maxTextWidth, reduced by iconPadding when the state
                // icon takes room beside it.
                var maxWidth = maxTextWidth
                if (multipleCrew) {
                    // Update job state icon
                    val jobState =
                        cursor.getInt(cursor.getColumnIndex("job_state"))
                    stateIcon.visibility = View.VISIBLE
                    stateIcon.setImageDrawable(
                        JobUtils.instance.getStatusIcon(
                            FAApplication.getContext(),
                            jobState,
                            isInTransit
                        )
                    )
                    maxWidth = maxTextWidth - iconPadding
                } else {
                    stateIcon.visibility = View.GONE
                }

                // Ensure we truncate the Job ID as needed
                val paint = Rect();
                var jobId = jobIdText.text.toString()
                var worked = false
                var s1 = 5
                var s2 = 3
                // A shorter spacer is used when the state icon already narrows the available
                // width.
                val spacer = if (multipleCrew) ".." else "..."
                while (!worked) {
                    jobIdText.paint.getTextBounds(jobId, 0, jobId.length, paint)
                    val textWidth = paint.width();
                    if (textWidth > maxWidth) {
                        val ss1 = jobId.substring(0, s1);
                        val ss2 = jobId.substring(jobId.length - s2, jobId.length);
                        jobId = ss1 + spacer + ss2;
                    }
                    jobIdText.paint.getTextBounds(jobId, 0, jobId.length, paint)
                    val newTextWidth = paint.width();
                    // The loop stops when the text fits or when either side can shrink no further,
                    // which bounds the number of passes even if the shortest form is still too
                    // wide.
                    if (newTextWidth <= maxWidth || (s1 <= 0 || s2 <= 0)) {
                        worked = true
                    } else {
                        if (s1 > s2) {
                            s1--
                        } else {
                            s2--
                        }
                    }
                }
                jobIdText.text = jobId

                // Update slot state icon
                val scheduledState =
                    cursor.getInt(cursor.getColumnIndex("slot_state"))
                slotStateIcon.setImageDrawable(
                    JobUtils.instance.getStatusIcon(
                        FAApplication.getContext(),
                        scheduledState,
                        isInTransit
                    )
                )
                // A job_state of 4 switches the row to the grey background.
                val jobIsCancelledOrFinished =
                    cursor.getInt(cursor.getColumnIndex("job_state")) == 4
                container.background = if (jobIsCancelledOrFinished) {
                    context.getDrawable(R.drawable.item_list_background_grey)
                } else {
                    context.getDrawable(R.drawable.item_list_background)
                }

                // Update the time and date
                var date = ""
                var startTime: Date?
                val startDateTime =
                    cursor.getLong(cursor.getColumnIndex("start_datetime"))
                if (startDateTime > 0) {
                    // Timestamps are stored in seconds; multiplying by 1000 gives the milliseconds
                    // Date expects, e.g. 1000 becomes 1000000.
                    startTime = Date(startDateTime * 1000)
                    val timeString = DateUtils.formatTimeOfDay(FAApplication.getContext(), startTime)
                    startTimeText.text = timeString
                    date = DateUtils.formatDate(FAApplication.getContext(), startTime)

                    // Add end time
                    val endDateTime =
                        cursor.getLong(cursor.getColumnIndex("end_datetime"))
                    // end_datetime is formatted whenever the start is positive, with no check of
                    // its own value.
                    val endTime = Date(endDateTime * 1000)
                    val endTimeString = DateUtils.formatTimeOfDay(FAApplication.getContext(), endTime)
                    endTimeText.text = endTimeString
                }
                // The previous row's start time decides whether this row begins a new day. It
                // defaults to the epoch when there is no previous row or that row lacks
                // start_datetime. moveToNext restores the position so the reads below still come
                // from this row.
                startTime = Date(0)
                if (cursor.moveToPrevious()) {
                    val beforeStartTimeColumn = cursor.getColumnIndex("start_datetime")
                    if (beforeStartTimeColumn != -1) {
                        startTime = Date(
                            cursor.getLong(beforeStartTimeColumn) * 1000
                        )
                    }
                    cursor.moveToNext()
                }
                val prevDate = DateUtils.formatDate(
                    FAApplication.getContext(), startTime
                )
                // The weekday-and-date header appears only on the first row of each day, found by
                // comparing formatted dates. For two slots on the same day, only the one that
                // comes first in cursor order shows it.
                if (date == prevDate) {
                    durationText.visibility = View.GONE
                } else {
                    durationText.visibility = View.VISIBLE
                    val startMillis = startDateTime * 1000
                    DateTime.forInstant(startMillis, TimeZone.getDefault())
                    durationText.text = DateUtils.formatWeekdayAndDate(context, startMillis)
                }
                // Multi-slot jobs show their place via slotsLabel, e.g. timeslot_position 2 and
                // timeslot_in_job 3 format as 2 of 3; single-slot jobs hide the label.
                val totalTimeslotInJob =
                    cursor.getInt(cursor.getColumnIndex("timeslot_in_job"))
                val timeslotPosition =
                    cursor.getInt(cursor.getColumnIndex("timeslot_position"))
                if (totalTimeslotInJob > 1) {
                    timeslotText.visibility = View.VISIBLE
                    timeslotText.text = String.format(slotsLabel, timeslotPosition, totalTimeslotInJob)
                } else {
                    timeslotText.visibility = View.GONE
                }

                // Update the box minimum width so all column boxes are aligned
                timeGroup.minimumWidth = maxTextWidth

                // Set the selected view visibility
                val rowSlotUuid =
                    cursor.getString(cursor.getColumnIndex("slot_uuid"))
                // A row counts as selected only when both its slot uuid and its job uuid equal the
                // uuids held by Selected.
                val rowJobUuid = cursor.getString(cursor.getColumnIndex("job_uuid"))
                val selectedSlotUuid = Selected.selectedTimeSlot?.uuid
                val selectedJobUuid = Selected.selectedJob?.uuid
                val selected =
                    rowSlotUuid.equals(selectedSlotUuid) && rowJobUuid.equals(selectedJobUuid)
                selectedView.visibility = if (selected) View.VISIBLE else View.GONE
            }
        }

        /**
         * Runs after the view lookups above. iconPadding converts 16dp to pixels by screen
         * density, e.g. density 2.0 gives 32 px.
         */
        init {

            // Pre cache padding
            val displayMetrics = context.resources.displayMetrics
            iconPadding = (16 * displayMetrics.density).toInt() // 16dp

            // Pre calculate the biggest size the time views can be, so we can align them.
            val bounds = Rect()
            // The width of the eight-character sample in the start-time font also caps the job id
            // during truncation in bind.
            startTimeText.paint.getTextBounds("00:00 AM", 0, 8, bounds)
            maxTextWidth = bounds.width()
        }
    }

    /**
     * Holds references and common functionality for Cursor Adapter list items for empty view.
     */
    inner class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val messageText: TextView = itemView.findViewById(R.id.message)
    }

    /**
     * Holds references and common functionality for Cursor Adapter list items for empty view.
     */
    inner class EmptySearchingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val messageText: TextView = itemView.findViewById(R.id.message)
        val subMessageText: TextView = itemView.findViewById(R.id.sub_message)
    }

    /**
     * Holds references and common functionality for Cursor Adapter list items for unavailability.
     */
    inner class UnavailabilityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ViewGroup = itemView.findViewById(R.id.container)
        val titleText: TextView = itemView.findViewById(R.id.title)
        val line1Text: TextView = itemView.findViewById(R.id.line1)
        val timeText: TextView = itemView.findViewById(R.id.time)
        /**
         * Measured in init from the same sample string as JobViewHolder's maxTextWidth, using this
         * row's time font.
         */
        private val timeWidth: Int
        val endTimeText: TextView = itemView.findViewById(R.id.end_time)
        val iconImage: ImageView = itemView.findViewById(R.id.icon)
        val durationText: TextView = itemView.findViewById(R.id.duration)
        val iconGroup: ViewGroup = itemView.findViewById(R.id.time_box)
        /**
         * Kept across binds, so a cursor lacking slot_uuid or ut_row_uuid leaves the previous
         * value in place.
         */
        var slotUuid: String? = null
        var rowUuid: String? = null

        /**
         * Fills the row from whichever ut_* and time columns the cursor has, skipping any that are
         * missing; a null cursor changes nothing.
         */
        fun bind(cursor: Cursor?) {
            if (cursor != null) {
                val slotUuidIndex = cursor.getColumnIndex("slot_uuid")
                if (slotUuidIndex > -1) {
                    slotUuid = cursor.getString(slotUuidIndex)
                }
                val rowUuidIndex = cursor.getColumnIndex("ut_row_uuid")
                if (rowUuidIndex > -1) {
                    rowUuid = cursor.getString(rowUuidIndex)
                }
                // The item view is tagged with the unavailability row uuid, not the slot uuid used
                // by job rows.
                itemView.tag = rowUuid
                val titleIndex = cursor.getColumnIndex("ut_name")
                if (titleIndex > -1) {
                    titleText.text = cursor.getString(titleIndex)
                }
                val line1Index = cursor.getColumnIndex("ut_details")
                if (line1Index > -1) {
                    val details = cursor.getString(line1Index)
                    // Blank details hide the second line instead of leaving an empty gap.
                    if (StringUtils.isNotBlank(details)) {
                        line1Text.text = details
                        line1Text.visibility = View.VISIBLE
                    } else {
                        line1Text.visibility = View.GONE
                    }
                }
                val startDateIndex = cursor.getColumnIndex("start_datetime")
                val endDateIndex = cursor.getColumnIndex("end_datetime")
                if (startDateIndex > -1 && endDateIndex > -1) {
                    var date = ""
                    val startDateTime = cursor.getLong(startDateIndex);
                    val endDateTime = cursor.getLong(endDateIndex);
                    // Times are shown only when both ends are positive; otherwise date stays empty
                    // and the time views keep their older text.
                    if (startDateTime > 0 && endDateTime > 0) {
                        val startTime = Date(startDateTime * 1000);
                        val startTimeString = DateUtils.formatTimeOfDay(FAApplication.getContext(), startTime);
                        // A range that DateUtils.isFullDayRange accepts shows the wholeDay string
                        // instead of a start time and hides the end time.
                        val isWholeDay = DateUtils.isFullDayRange(
                            startDateTime * 1000, endDateTime * 1000
                        );

                        // Show the "wholeDay" text or start hours.
                        if (isWholeDay) {
                            timeText.text = context.getText(R.string.wholeDay);
                        } else {
                            timeText.text = startTimeString;
                        }

                        // Show the date.
                        date = DateUtils.formatDate(FAApplication.getContext(), startTime)

                        // Show the end time.
                        if (isWholeDay) {
                            endTimeText.visibility = View.GONE;
                        } else {
                            val endDateTime =
                                cursor.getLong(cursor.getColumnIndex("end_datetime"));
                            val endTime = Date(
                                endDateTime * 1000
                            );
                            val endTimeString = DateUtils.formatTimeOfDay(FAApplication.getContext(), endTime);
                            endTimeText.text = endTimeString;
                            endTimeText.visibility = View.VISIBLE;
                        }
                    }
                    var previousDate = Date(0)
                    // Same previous-row check as in JobViewHolder.bind: it defaults to the epoch,
                    // then moveToNext returns the cursor to this row before the icon columns are
                    // read.
                    if (cursor.moveToPrevious()) {
                        val previousStartDateTimeIndex = cursor.getColumnIndex("start_datetime")
                        previousDate = Date(
                            (if (previousStartDateTimeIndex != -1) cursor.getLong(
                                previousStartDateTimeIndex
                            ) else 0) * 1000
                        )
                        cursor.moveToNext()
                    }
                    val prevDate = DateUtils.formatDate(FAApplication.getContext(), previousDate)
                    // The header shows only when this row's formatted date differs from the
                    // previous row's. A row without positive times compares an empty string, so it
                    // shows the header.
                    if (date == prevDate) {
                        durationText.visibility = View.GONE
                    } else {
                        durationText.visibility = View.VISIBLE;
                        val startMillis = startDateTime * 1000
                        DateTime.forInstant(startMillis, TimeZone.getDefault())
                        durationText.text = DateUtils.formatWeekdayAndDate(context, startMillis);
                    }
                }

                // Update the width so all the UU items line up correctly.
                iconGroup.minimumWidth = timeWidth
                // The icon value becomes a drawable resource name by replacing one fixed prefix
                // with ic_ut and hyphens with underscores, e.g. a value ending in -car-1 ends in
                // _car_1. A lookup result of -1 falls back to ic_utt_exception.
                val iconIndex = cursor.getColumnIndex("ut_icon")
                if (iconIndex > -1) {
                    val iconName = cursor.getString(iconIndex)
                    val drawableName =
                        iconName.replace("icons8", "ic_ut").replace("-", "_")
                    val iconResId = SystemUtils.getStaticIntField(
                        drawableName, R.drawable::class.java
                    )
                    var icon = if (iconResId != -1) iconResId else R.drawable.ic_utt_exception
                    val colorIndex = cursor.getColumnIndex("ut_color")
                    // The tint defaults to colorPrimary. A ut_color value goes through
                    // Color.parseColor, which throws IllegalArgumentException for text it cannot
                    // parse.
                    var color: Int = context.getColor(R.color.colorPrimary);
                    if (colorIndex > -1) {
                        val colorName = cursor.getString(colorIndex);
                        color = Color.parseColor(colorName);
                    }
                    // When getDrawable returns null, setImageDrawable(null) clears the icon.
                    val drawable = context.getDrawable(icon);
                    if (drawable != null) {
                        drawable.setTint(color);
                    }
                    iconImage.setImageDrawable(drawable);
                }
            }
        }

        /**
         * Runs after the view lookups declared above it, so timeText is already set when it is
         * measured.
         */
        init {
            val bounds = Rect()
            this.timeText.paint.getTextBounds("00:00 AM", 0, 8, bounds)
            this.timeWidth = bounds.width()
        }
    }
}
