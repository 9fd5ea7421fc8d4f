/*
 * Shows one task, named by the task_id extra, by hosting a TaskDetailFragment under a toolbar
 * titled with the task name. The activity finishes at once when the task is not in the store or
 * when it is recreated from saved state. As the fragment's OnModelChangeListener it closes with
 * result 96 after a reload and refreshes the title after a clear.
 */
package com.ixsatra.app.tasks

import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Task
import com.ixsatra.app.listeners.OnModelChangeListener
import com.ixsatra.app.ui.foundation.FABaseActivity
import com.ixsatra.app.utils.SyncUtils

class TaskDetailActivity : FABaseActivity(), OnModelChangeListener {
    private var task: Task? = null

    override fun onBackPressed() {
        super.onBackPressed()

        // Called after super so the back animation replaces the default one for the finish just
        // started; the toolbar's navigation click goes through here too.
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_task_detail)

        // Get task from the intent
        val taskUuid = intent.getStringExtra("task_id")

        task = FaDataStores.getInstance().taskStore[taskUuid]

        val twoPanel = intent.getBooleanExtra("two_panel", false)

        val rootView = View(this)

        if (task == null) {
            finish()
            return
        }

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true) // Show as up button
            // task is non-null here because the null case returned above.
            actionBar.title = task!!.name
            actionBar.setHomeActionContentDescription(R.string.back)
        }

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The fragment is added only on first creation and receives the uuid of the loaded task
        // rather than the raw extra.
        if (savedInstanceState == null) {
            val bundle = Bundle()
            bundle.putString("task_id", task!!.uuid)
            val frag = TaskDetailFragment()


            frag.arguments = bundle
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, frag).commit()
        } else {
            // Check what orientation we are in
            val context = FAApplication.getContext()
            val config = context.resources.configuration
            if (config.orientation != Configuration.ORIENTATION_UNDEFINED) {
            }
            // A recreated activity is always closed
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_default, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_sync -> {
                SyncUtils.checkAndStartSync(this)
                return true
            }
            else ->
                // We don't know what has been selected. Pass it up to the superclass
                return super.onOptionsItemSelected(item)
        }
    }

    override fun onModelChanged(modelUuid: String) {}

    override fun onModelReloaded() {
        // The fragment calls this when the edit screen returns 96, so the same code is passed on
        // to whoever started this activity.
        setResult(96)

        finish()
    }

    override fun onModelCleared() {
        // The title is re-read from the store by the original extra; if the uuid or the task is
        // missing, the title stays as it was.
        val taskUuid = intent.getStringExtra("task_id")
        if (taskUuid != null) {
            val t = FaDataStores.getInstance().taskStore[taskUuid]
            if (t != null) {
                val actionBar = supportActionBar

                if (actionBar != null) {
                    actionBar.title = t.name
                }
            }
        }
    }

    companion object
}
