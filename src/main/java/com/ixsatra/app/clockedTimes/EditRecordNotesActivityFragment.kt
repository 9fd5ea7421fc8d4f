/*
 * Edits the notes of one time entry, loaded by the UUID argument in onCreate. Once the view
 * exists, the stored notes are put into the edit box, and each resume forces the soft keyboard
 * open. Done copies the box text into the entry, saves it through the store, sets RESULT_OK and
 * finishes the activity. The detail screen then picks up the change when it reads the record again
 * on resume.
 */
package com.ixsatra.app.clockedTimes

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.ixsatra.app.R
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.TimeEntry

class EditRecordNotesActivityFragment : Fragment() {

    private var timeEntry: TimeEntry? = null
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The argument is forwarded by EditRecordNotesActivity from the intent extra under this
        // same key.
        if (arguments!!.get(RECORD_UUID_KEY) != null) {
            timeEntry = FaDataStores.getInstance().timeEntryStore.get(arguments!!.get(RECORD_UUID_KEY) as String)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.done_default, menu)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_edit_record_notes, container, false)

        // Needed so onCreateOptionsMenu runs and the done_default menu with the Done item appears.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.done) {
            val manager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // Toggles the keyboard that onResume forced open before the screen closes.
            manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

            if (timeEntry != null) {
                val noteTextBox = findCachedView(R.id.edit_text) as EditText
                // Notes are read from the box they were shown in before saving. With no loaded
                // entry, nothing is copied.
                timeEntry!!.notes = noteTextBox.text.toString()
            }

            FaDataStores.getInstance().timeEntryStore.save(timeEntry)

            // The result is set before finish so the launching screen receives RESULT_OK.
            activity?.setResult(Activity.RESULT_OK)

            activity?.finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        val manager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Forces the keyboard open on every resume so typing can start at once.
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the entry or its notes are null, the box is left as the layout made it.
        if (timeEntry != null && timeEntry!!.notes != null) {
            val notesTextBox = findCachedView(R.id.edit_text) as EditText
            notesTextBox.append(timeEntry!!.notes)
        }
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        // A null entry counts as a miss, so a view not found earlier is looked up again.
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            val view = view
            if (view == null) {
                return null
            }
            cachedView = view.findViewById(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    companion object {
        private val RECORD_UUID_KEY = "record_uuid"

        /**
         * Also names the intent extra that the detail screen sends and the activity copies into
         * this fragment's arguments.
         */
        val recordUuidKey: String
            get() = RECORD_UUID_KEY
    }

}
