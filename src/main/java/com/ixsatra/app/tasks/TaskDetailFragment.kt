/*
 * Renders one task's details from the task store and offers edit and delete from the options menu.
 * The uuid comes from the task_id argument; onDataChanged re-reads the task on every resume, after
 * a sync success and after the edit screen returns 95, and finishes the host activity once the
 * task is gone. Edit opens TaskEditActivity for a result, while delete goes through a confirmation
 * dialog and, on success, tells the model-change listener. Item rows are shown by a
 * TaskItemsTableLayout bound to the current task.
 */
package com.ixsatra.app.tasks

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixsatra.app.R
import com.ixsatra.app.base.BaseFragment
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Task
import com.ixsatra.app.listeners.OnModelChangeListener
import com.ixsatra.app.ui.dialogs.ConfirmDialogFragment
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.FormHelper
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.Taxes
import com.ixsatra.app.widgets.TaskItemsTableLayout
import java.util.Locale

class TaskDetailFragment : BaseFragment() {

    /**
     * Cached copy that onDataChanged replaces with a fresh store lookup; it stays null when the
     * argument is missing, which makes the first onDataChanged finish the activity.
     */
    private var task: Task? = null

    private var itemsLayout: TaskItemsTableLayout? = null

    /**
     * Assigned in onCreateView; onDataChanged reads it, so it relies on onResume coming after the
     * view is created.
     */
    private lateinit var rootView: View

    /**
     * Only deleteTask consults this, while onActivityResult always talks to the host activity.
     */
    private var listener: OnModelChangeListener? = null

    /**
     * Cancelling the dialog leaves the task untouched.
     */
    private var confirmListener: ConfirmDialogFragment.ConfirmDialogListener = object : ConfirmDialogFragment.ConfirmDialogListener {
        override fun onConfirmed(dialog: DialogFragment) {
            deleteTask()
        }

        override fun onCancelled(dialog: DialogFragment) {

        }
    }

    fun setModelChangeListener(listener: OnModelChangeListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments

        if (args != null && args.containsKey("task_id")) {
            val taskUuid = arguments!!.getString("task_id")

            task = FaDataStores.getInstance().taskStore[taskUuid]

            if (task == null) {
                activity?.finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_details, menu)

        val itemEdit = menu.findItem(R.id.action_edit)
        // Visibility is decided once when the menu is built, from the permission and store checks
        // below.
        itemEdit?.isVisible = canEdit()

        val itemDelete = menu.findItem(R.id.action_delete)
        itemDelete?.isVisible = canDelete()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_task_detail, container, false)

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)

        setupItemsTable()

        return rootView
    }

    /**
     * Confirm the user wants to delete this task
     */
    private fun showConfirmDialog() {
        val fragmentManager = fragmentManager
        // fragmentManager is null when the fragment is not attached, and then no dialog appears.
        if (fragmentManager != null) {
            val confirmDialogFragment = ConfirmDialogFragment.newInstance(R.array.confirm_delete_task)
            confirmDialogFragment.setListener(confirmListener)
            confirmDialogFragment.show(fragmentManager, "Confirm")
        }
    }

    /**
     * Delete this task
     */
    private fun deleteTask() {
        val nowTask = task
        // The listener given through `setModelChangeListener` is told, or the host activity when
        // no listener was set, and only when the store reports success.
        if (nowTask != null && FaDataStores.getInstance().taskStore.delete(nowTask)) {
            // Deletion succeeded
            (listener ?: activity as? OnModelChangeListener)?.onModelReloaded()
        }
    }

    /**
     * Edit this task
     */
    private fun openEditTask() {
        val nowTask = task
        if (nowTask != null) {
            // Send user to task edit screen
            val intent = Intent(activity, TaskEditActivity::class.java)

            intent.putExtra("task_id", nowTask.uuid)
            // Request code 99 is matched in onActivityResult to handle the edit screen's result.
            startActivityForResult(intent, 99)
        }
    }

    /**
     * @return To show the delete option
     */
    private fun canDelete(): Boolean {
        // A missing store counts as not deletable.
        return FaDataStores.getInstance()?.taskStore?.isDeletable(task) ?: false
    }

    /**
     * @return To show the edit option
     */
    private fun canEdit(): Boolean {
        // Either an entity-level update permission or a writable task is enough to show Edit.
        return Entities.getInstance().hasPermission("Task", Entities.Permissions.UPDATE, true) || FormHelper.isModelWritable(task)
    }

    override fun onResume() {
        super.onResume()
        onDataChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For request 99, result 96 makes the host activity finish with the same code, 95 makes it
        // refresh its title and this fragment re-render, and any other result is ignored.
        if (requestCode == 99) {
            // Called by the task edit screen
            if (resultCode == 96) {
                if (activity is OnModelChangeListener) {
                    (activity as OnModelChangeListener).onModelReloaded()
                }
            } else if (resultCode == 95) {
                if (activity is OnModelChangeListener) {
                    (activity as OnModelChangeListener).onModelCleared()
                }

                onDataChanged()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDataChanged() {
        // Looks the task up again by uuid so edits and syncs are shown; a null task stays null.
        task = if (task != null) FaDataStores.getInstance().taskStore[task!!.uuid] else null

        if (task == null) {
            // This task no longer exists, finish the activity because
            // we will just get crashes if we keep trying to render
            activity?.finish()
        } else {
            val task = task
            if (task != null) {
                // Start setting properties on form

                var view = rootView.findViewById<TextView>(R.id.job)
                view.text = task.name

                view = rootView.findViewById(R.id.description)
                view.text = StringUtils.orDash(task.description)

                view = rootView.findViewById(R.id.unitPrice)
                val entities = Entities.getInstance()
                // Price and cost rows are hidden unless the user may view that attribute.
                if (entities.hasAttributePermission("Task", "unit_price", Entities.Permissions.VIEW, true)) {
                    // Two decimals in the default locale, e.g. 12.5 gives 12.50, or 12,50 where a
                    // comma is the decimal separator.
                    val price = String.format(Locale.getDefault(), "%.02f", task.getUnitPrice().toFloat())
                    view.text = StringUtils.orDash(price)
                    view.visibility = View.VISIBLE
                } else {
                    view.visibility = View.GONE
                }

                view = rootView.findViewById(R.id.unitCost)
                if (Entities.getInstance().hasAttributePermission("Task", "unit_cost", Entities.Permissions.VIEW, true)) {
                    val cost = String.format(Locale.getDefault(), "%.02f", task.getUnitCost().toFloat())
                    view.text = StringUtils.orDash(cost)
                    view.visibility = View.VISIBLE
                } else {
                    view.visibility = View.GONE
                }

                view = rootView.findViewById(R.id.taxable)
                view.text = if (task.isTaxable()) "Yes" else "No"

                // Refreshes the table, then rebinds it to the newly loaded task instance.
                itemsLayout!!.refresh()
                setupItemsTable()


                // When tax is disabled, the tax rows keep the visibility set by the layout.
                if (Taxes.isTaxEnabled()) {// Don't show tax info if not enabled
                    val taxRates = Taxes.getTaxRateLabels()

                    val tax1 = rootView.findViewById<ViewGroup>(R.id.tax1Layout)
                    tax1?.visibility = View.VISIBLE

                    val tax1Label = rootView.findViewById<TextView>(R.id.tax1)
                    // Labels are looked up by the task's two tax indices; a missing label list or
                    // label shows as empty text.
                    tax1Label?.text = taxRates?.get(task.getTaxIndex1()) ?: ""

                    val tax2 = rootView.findViewById<ViewGroup>(R.id.tax2Layout)
                    tax2?.visibility = View.VISIBLE

                    val tax2Label = rootView.findViewById<TextView>(R.id.tax2)
                    tax2Label?.text = taxRates?.get(task.getTaxIndex2()) ?: ""


                }
            }
        }
    }

    private fun setupItemsTable() {
        val task = task
        if (task != null) {
            // The table view is looked up only once and reused on later calls.
            if (itemsLayout == null) {
                itemsLayout = rootView.findViewById<View>(R.id.jobPanelItemsTable) as TaskItemsTableLayout
            }

            itemsLayout?.setTask(task, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_edit -> {
                openEditTask()
                return true
            }
            R.id.action_delete -> {
                showConfirmDialog()
                return true
            }
            else ->
                // We don't know what has been selected. Pass it up to the superclass
                return super.onOptionsItemSelected(item)
        }
    }

    override fun onSyncSuccess() {
        // A finished sync may have changed or removed the task, so the view is rebuilt from the
        // store.
        onDataChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
