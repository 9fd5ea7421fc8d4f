/*
 * Hosts AccomplishedListFragment for the current job and lets the user pick a task or task group
 * to add as Accomplished records. onPostInit places the fragment. The pick_task menu item opens
 * TaskListActivity in selection mode for a result. A successful result goes to handleResultIntent,
 * which reads the model type and uuid, creates the records through a store chosen by the job's
 * dirty flag, and then refreshes the fragment.
 */
package com.ixsatra.app.jobs

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import com.ixsatra.app.Exceptions
import com.ixsatra.app.R
import com.ixsatra.app.data.Selected
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.db.stores.TaskGroupDbStore
import com.ixsatra.app.data.models.TaskGroup
import com.ixsatra.app.data.stores.AccomplishedStoreFactory
import com.ixsatra.app.data.stores.TaskGroupStoreFactory
import com.ixsatra.app.tasks.TaskListActivity
import com.ixsatra.app.utils.LogentriesUtils

/**
 * Contains AccomplishedListFragment, used for adding and viewing sets of Accomplished tasks
 * for a Job
 */
class AccomplishedListActivity : JobBaseActivity() {
    /**
     * Set in onPostInit; handleResultIntent uses it, so a result arriving before onPostInit would
     * hit an uninitialised property.
     */
    lateinit var listFragment: AccomplishedListFragment

    override fun onPostInit() {
        listFragment = AccomplishedListFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.list_consumer, listFragment)
            .commit()
    }

    /**
     * Results that are not OK from the picker are dropped; other request codes go to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // We received the model they wanted to work with
        if (requestCode == TASK_GROUP_EDITOR_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                handleResultIntent(data)
            }
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.accomplished, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.pick_task) {
            val intent = Intent(this, TaskListActivity::class.java).apply {
                putExtra("task_selection", true)
            }
            startActivityForResult(intent, TASK_GROUP_EDITOR_REQUEST_CODE)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A null intent or an unknown model_type does nothing and does not refresh the fragment.
     */
    fun handleResultIntent(result: Intent?) {
        result?.let { intent ->
            val type = intent.getStringExtra("model_type")
            val uuid = intent.getStringExtra("model_uuid")

            val dataStore = FaDataStores.getInstance()
            if (type == "task") {
                // The returned value is not used. If no task matches the uuid, the call is skipped
                // but the fragment is still refreshed.
                dataStore.taskStore.get(uuid)?.let {
                    // A null selected job counts as not dirty when choosing the store.
                    AccomplishedStoreFactory.createAccomplishedStore(Selected.selectedJob?.isDirty == true)
                        .getForJobTask(Selected.selectedJob, it)
                }
                listFragment.onDataChanged()
            } else if (type == "taskgroup") {
                val taskGroup: TaskGroup? = dataStore.taskGroupStore.get(uuid)
                // The cast throws ClassCastException if the factory returns any other
                // TaskGroupStore type.
                val taskGroupStore = TaskGroupStoreFactory.createTaskGroupStore(
                    getCurrentJob()?.isDirty == true
                ) as TaskGroupDbStore

                // Attachment times are stamped first, and then every Accomplished returned for the
                // group is logged with 0. An inconsistency exception from either call shows the
                // error dialog instead.
                try {
                    taskGroupStore.stampAttachmentTimes(taskGroup)
                    val list = taskGroupStore.getAccomplishedForGroup(taskGroup, getCurrentJob())
                    for (acc in list)
                        LogentriesUtils.logAccomplished(acc, 0)
                } catch (e: Exceptions.TaskGroupInconsistencyException) {
                    showMessageDialog(R.array.msg_task_group_inconsistency, false, 0)
                }
                // Runs whether or not the group was added, so the list always shows the stored
                // state.
                listFragment.onDataChanged()
            }

        }
    }

    override fun isJobActivity() = true

    companion object {
        private const val TASK_GROUP_EDITOR_REQUEST_CODE = 1
    }
}
