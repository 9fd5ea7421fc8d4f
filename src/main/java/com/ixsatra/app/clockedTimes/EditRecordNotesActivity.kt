/*
 * Hosts the notes editor. It sets the toolbar as the action bar with an Up button, and on first
 * creation adds EditRecordNotesActivityFragment to the container, passing on the record UUID from
 * the launching intent. Up toggles the soft keyboard and then goes back.
 */
package com.ixsatra.app.clockedTimes

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.ixsatra.app.R

class EditRecordNotesActivity : AppCompatActivity() {
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_record_notes)

        val toolbar = findCachedView(R.id.toolbar) as Toolbar?
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After recreation the fragment manager restores the fragment it already holds, so adding
        // a new one here would put a second editor in the container.
        if (savedInstanceState == null) {
            val fragmentArguments = Bundle()
            fragmentArguments.putString(
                EditRecordNotesActivityFragment.recordUuidKey,
                intent.getStringExtra(EditRecordNotesActivityFragment.recordUuidKey)
            )

            val fragment: Fragment = EditRecordNotesActivityFragment()
            fragment.arguments = fragmentArguments

            supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // Toggles the keyboard that the fragment forces open on resume, then leaves the
            // screen.
            manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Unlike the fragments' caches, this one is never cleared; a null result is retried on the
     * next call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var cachedView: View? = viewCache!![id]
        if (cachedView == null) {
            cachedView = findViewById(id)
            viewCache!![id] = cachedView
        }

        return cachedView
    }
}
