/*
 * Shows one clock-in or clock-out record, loaded by UUID from the time entry store in onCreate.
 * The record fills the notes row, the title, the labelled time and the date when the view is
 * created, and again on every resume after the record is read from the store again. Tapping the
 * notes box opens EditRecordNotesActivity with the record's UUID, and the re-read in onResume is
 * what brings saved notes back onto this screen. Views are looked up through a per-view cache that
 * is emptied in onDestroyView.
 */
package com.ixsatra.app.clockedTimes

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixsatra.app.R
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.TimeEntry
import com.ixsatra.app.utils.DateUtils
import com.ixsatra.app.utils.SyncUtils
import com.ixsatra.app.widgets.RowEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ClockedTimeDetailFragment : Fragment() {

    /**
     * Set in onCreate and replaced on each resume; while it is null, populateViews is never
     * called.
     */
    private var timeEntry: TimeEntry? = null
    /**
     * Maps view ids to found views; created on first lookup and emptied when the view is
     * destroyed, so views from an old layout are not reused.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Needs a non-null timeEntry and an attached activity, because both are dereferenced with !!;
     * callers check timeEntry first.
     */
    private fun populateViews() {
        (findCachedView(R.id.row_edit_text) as RowEditText).setText(timeEntry!!.notes)

        (findCachedView(R.id.edit_text) as EditText).setOnClickListener {
            val editNotesIntent = Intent(activity, EditRecordNotesActivity::class.java)
            editNotesIntent.putExtra(EditRecordNotesActivityFragment.recordUuidKey, timeEntry?.uuid)
            // The request code is not read back here; the notes refresh comes from the store
            // re-read in onResume.
            startActivityForResult(editNotesIntent, requestCode)
        }

        // Any action other than "clockin" counts as clock-out, both here and in the label below.
        activity!!.title = if (timeEntry!!.action == "clockin") getString(R.string.clocked_in) else getString(R.string.clocked_out)

        val timestamp = DateUtils.formatTimeEntryTime(context, timeEntry)

        (findCachedView(R.id.clocked_label_with_time) as TextView).text = if (timeEntry!!.action == "clockin") {
            getString(R.string.clocked_in_at) + " " + timestamp
        } else {
            getString(R.string.clocked_out_at) + " " + timestamp
        }

        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTF"))
        // The stored timestamp is in seconds and Calendar takes milliseconds, so 90 becomes 90000.
        calendar.timeInMillis = timeEntry!!.timestamp * 1000

        // Shows weekday, day, full month name and year in the device locale, with no time of day;
        // the time is in the label above.
        val dateText = SimpleDateFormat("EEE, d MMMM yyyy", Locale.getDefault()).format(calendar.time)

        (findCachedView(R.id.clocked_date_data) as TextView).text = dateText
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments must be set before creation. Without a UUID, timeEntry stays null and no view
        // is ever populated.
        if (arguments!!.get(RECORD_UUID_KEY) != null) {
            timeEntry = FaDataStores.getInstance().timeEntryStore.get(arguments!!.get(RECORD_UUID_KEY) as String)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.cancel_default, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_clocked_time_detail, container, false)

        // Without this, onCreateOptionsMenu is never called and the cancel_default menu is not
        // shown.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Only the sync item is consumed and returns true; every other item goes to the
            // superclass.
            R.id.sync -> SyncUtils.checkAndStartSync(context)
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onResume() {
        super.onResume()

        if (timeEntry != null) {
            // Reads the stored record again so that notes saved by the editor show when this
            // screen comes back.
            timeEntry = FaDataStores.getInstance().timeEntryStore.findMatching(timeEntry!!) as TimeEntry?

            populateViews()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first display is populated both here and in onResume; populateViews only sets
        // values, so running it twice has no extra effect.
        if (timeEntry != null) {
            populateViews()
        }
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * A null result is stored but counts as a miss, so the lookup is tried again next time; before
     * the view exists, or after it is destroyed, this returns null.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var cachedView = viewCache?.get(id)
        if (cachedView == null) {
            val view = view ?: return null
            cachedView = view.findViewById(id)
            viewCache?.put(id, cachedView)
        }

        return cachedView
    }

    companion object {
        private val RECORD_UUID_KEY = "record_uuid"
        /**
         * Exposed through requestCode, which the notes box passes to startActivityForResult.
         */
        private val EDIT_NOTES_REQUEST_CODE = 1

        val recordUuidKey: String
            get() = RECORD_UUID_KEY

        val requestCode: Int
            get() = EDIT_NOTES_REQUEST_CODE
    }
}
