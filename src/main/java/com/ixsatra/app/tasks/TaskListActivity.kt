/*
 * Hosts the task list fragment and routes the selections it reports. A chosen task or task group
 * goes to one of three places. In selection mode it is returned to the caller as a result. In
 * two-pane layouts it is shown in a TaskDetailFragment beside the list. Otherwise a separate
 * detail screen is started. onPostInit builds the list fragment and seeds selectedUuid from the
 * launching intent, and onCreate reads the selection flag. Reload and clear callbacks restart the
 * list loader with the current search query, so the list picks up changes.
 */
package com.ixsatra.app.tasks

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ixsatra.app.R
import com.ixsatra.app.base.ModelListActivity
import com.ixsatra.app.base.ModelListFragment
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.intents.IntentGeneratorKt.taskDetailIntent
import com.ixsatra.app.listeners.OnModelChangeListener
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.Entities

/**
 * An activity representing a list of tasks and task groups. In two-pane
 * mode the selected item is shown in a [TaskDetailFragment] beside the
 * list; otherwise a separate detail screen is started.
 */
class TaskListActivity : ModelListActivity(), OnModelChangeListener {

    /**
     * Read from the "task_selection" extra in onCreate. When true, selecting a task or group
     * finishes this activity with RESULT_OK instead of opening any details.
     */
    private var selectionMode = false
    /**
     * Request code used when the detail screen is started for a result in single-pane mode.
     */
    private val activityRequestCode = 1

    override fun getTitleText(): String? {
        return resources.getString(R.string.title_activity_tasks)
    }

    override fun hasNavigationDrawer(): Boolean {
        // The drawer is shown only if the launching intent leaves it enabled (the default is true)
        // and the activity was not started to pick a task.
        return intent.getBooleanExtra("extra_drawer_enabled", true) && !intent.getBooleanExtra(
            "task_selection", false)
    }

    override fun isModelSelectable(selectedUuid: String?): Boolean {
        // A uuid is selectable when it names an existing task or an existing task group in the
        // data stores. A null uuid is never selectable.
        return selectedUuid != null && (FaDataStores.getInstance().taskStore[selectedUuid] != null || FaDataStores.getInstance().taskGroupStore[selectedUuid] != null)
    }

    override fun openModel(selectedUuid: String?) {
        if (isDetailPane) {
            // An unknown or null uuid empties the detail pane by removing whatever fragment it
            // currently holds.
            if (!isModelSelectable(selectedUuid)) {
                val f = supportFragmentManager.findFragmentById(R.id.detail_host_layout)
                if (f != null) {
                    supportFragmentManager.beginTransaction().remove(f).commit()
                }
            } else {
                // The new detail fragment reports edits back through onModelChanged and receives
                // the uuid as its "task_id" argument. Using replace swaps out any previous detail
                // fragment.
                val fragment = TaskDetailFragment()
                fragment.setModelChangeListener(this)
                val arguments = Bundle().apply {
                    putString("task_id", selectedUuid)
                }
                fragment.arguments = arguments
                supportFragmentManager.beginTransaction()
                        .replace(R.id.detail_host_layout, fragment)
                        .commit()
            }
        }
    }

    override fun onModelChanged(modelUuid: String) {
        // Only single-pane layouts open a separate detail screen on a change; in two-pane mode the
        // side fragment already shows the model.
        if (!isDetailPane) {
            startActivity(taskDetailIntent(this, modelUuid))
        }
    }

    override fun onModelSelected(modelType: String, modelUUid: String) {
        super.onModelSelected(modelType, modelUUid)
        if (modelType == "task" || modelType == "taskgroup") {
            // Selection mode is checked before permissions, so picking an item for a caller works
            // without VIEW permission.
            if (selectionMode) {
                val result = Intent()
                result.putExtra("model_uuid", modelUUid)
                result.putExtra("model_type", modelType)
                setResult(Activity.RESULT_OK, result)
                finish()
            } else if (!Entities.getInstance().hasPermission("Task", Entities.Permissions.VIEW, true)) {
                AlertDialogFragment.newInstance(R.array.required_permissions).show(supportFragmentManager, "Alert")
            } else {
                // Copied to a local so the null check below holds for the rest of the block.
                val selectedUuid = selectedUuid
                if (selectedUuid != null) {
                    if (isDetailPane) {
                        val listFragment = modelListFragment
                        // Even in two-pane mode, a list fragment with a custom layout gets a full
                        // detail screen sliding up instead of the side pane.
                        if (listFragment != null && listFragment.hasCustomLayout) {
                            startActivity(taskDetailIntent(this, selectedUuid))
                            overridePendingTransition(R.anim.slide_up, R.anim.stay);

                        } else
                            openModel(selectedUuid)
                    } else {
                        startActivityForResult(taskDetailIntent(this, selectedUuid), activityRequestCode)
                        overridePendingTransition(R.anim.slide_up, R.anim.stay);
                    }
                }
            }
        }
    }

    override fun onModelCleared() {
        modelListFragment?.restartLoader(modelListFragment?.searchQuery)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectionMode = intent.getBooleanExtra("task_selection", false)
        // On a tablet that is not laid out in two panes, a uuid that is already selected opens its
        // detail screen straight away.
        if (resources.getBoolean(R.bool.isTablet) && !isDetailPane && selectedUuid != null) {
            startActivity(taskDetailIntent(this, selectedUuid!!))
        }
    }

    override fun hasOptionsMenu(): Boolean {
        return false
    }

    override fun onModelReloaded() {
        // Clears the fragment's stored selection before reloading. Passing null to setSelectedTask
        // only resets selectedUuid and notifies nobody.
        val taskListFragment = modelListFragment as? TaskListFragment
        taskListFragment?.setSelectedTask(null)
        modelListFragment?.restartLoader(modelListFragment?.searchQuery)
    }

    override fun onPostInit() {
        // A fresh list fragment is created each time. Its arguments carry the two-pane flag and
        // the selection-mode flag, and the list reads these later, for example to hide sync in
        // selection mode.
        modelListFragment = TaskListFragment()
        selectedUuid = intent.getStringExtra("task_uuid")
        modelListFragment?.selectedUuid = selectedUuid
        val arguments = Bundle().apply {
            putBoolean("args_two_pane", isDetailPane)
            putBoolean("selection_list", intent.getBooleanExtra("task_selection", false))
            selectedUuid
        }
        modelListFragment?.arguments = arguments
        val transaction = supportFragmentManager.beginTransaction()
        // Non-null here because it was assigned a few lines above.
        val fragment: ModelListFragment = modelListFragment!!
        transaction.replace(R.id.list_host_layout, fragment).commit()
    }

    companion object
}
