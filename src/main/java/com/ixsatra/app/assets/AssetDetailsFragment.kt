/*
 * Shows and edits the details of one asset, loaded by uuid from the fragment arguments and
 * optionally tied to a time slot whose uuid is also passed in. onCreate loads the asset and slot
 * from the data stores. onCreateView inflates the layout and binds the fields and cards, enabling
 * their actions by permission. onResume and onDataChanged reload the asset from the store and
 * refill every field and card. User actions open other activities under numeric request codes that
 * onActivityResult dispatches on, and onPause writes the asset back when its content differs from
 * the last saved copy.
 */
package com.ixsatra.app.assets

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.ixsatra.app.R
import com.ixsatra.app.base.AttachmentsBaseFragment
import com.ixsatra.app.data.Selected
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Accomplished
import com.ixsatra.app.data.models.Asset
import com.ixsatra.app.data.models.Location
import com.ixsatra.app.data.models.TimeSlot
import com.ixsatra.app.data.stores.AccomplishedStoreFactory
import com.ixsatra.app.jobs.AccomplishedCard
import com.ixsatra.app.jobs.JobOverviewActivity
import com.ixsatra.app.listeners.OnModelChangeListener
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.tasks.TaskListActivity
import com.ixsatra.app.ui.AssetJobDetailsFragment
import com.ixsatra.app.ui.AssetWizardRemoveFromJobActivity
import com.ixsatra.app.ui.AttachmentEditActivity
import com.ixsatra.app.ui.AttachmentsCard
import com.ixsatra.app.ui.ContactCard
import com.ixsatra.app.ui.CustomerCard
import com.ixsatra.app.ui.JobAssetTasksActivity
import com.ixsatra.app.ui.LocationCard
import com.ixsatra.app.ui.NewJobWizardActivity
import com.ixsatra.app.ui.NoElementCard
import com.ixsatra.app.utils.Attachment
import com.ixsatra.app.utils.CrashReporting
import com.ixsatra.app.utils.CustomFieldUtils
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.FormHelper
import com.ixsatra.app.utils.JobUtils
import com.ixsatra.app.utils.LogentriesUtils
import com.ixsatra.app.utils.ModelUtils
import com.ixsatra.app.utils.ParamUtils
import com.ixsatra.app.utils.Popup
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.SyncUtils
import com.ixsatra.app.utils.UIUtils
import com.google.android.material.snackbar.Snackbar

import org.json.JSONException

import androidx.appcompat.app.AlertDialog

/**
 * Implements the listener interfaces of every card it hosts, so each card's buttons call back into
 * this fragment once bindViews has registered it.
 */
class AssetDetailsFragment : AttachmentsBaseFragment(), ContactCard.ContactCardListener,
    CustomerCard.CustomerCardListener, LocationCard.LocationCardListener, NoElementCard.NoElementCardListener,
    AttachmentsCard.AttachmentsCardListener, AccomplishedCard.AccomplishedListener {
    /**
     * Working copy of the asset. onCreate loads it and each onDataChanged replaces it from the
     * store, so it becomes null if the store no longer returns the uuid.
     */
    private var currentAsset: Asset? = null
    /**
     * Last state known to be written. onPause compares currentAsset against it, and saveAsset
     * makes it point to the same object as currentAsset.
     */
    private var savedAsset: Asset? = null
    private var rootView: View? = null
    private var nameText: TextView? = null
    private var serialText: TextView? = null
    private var typeText: TextView? = null
    private var makeText: TextView? = null
    private var modelText: TextView? = null
    private var editButton: ImageButton? = null
    private var historyButton: ImageButton? = null
    private var descriptionText: TextView? = null
    private var manufacturerNotesText: TextView? = null
    private var maintenanceNotesText: TextView? = null

    private var customerCard: CustomerCard? = null
    private var locationCard: LocationCard? = null
    private var contactCard: ContactCard? = null
    private var attachmentsCard: AttachmentsCard? = null
    private var accomplishedCard: AccomplishedCard? = null
    /**
     * Set only when a non-blank slot_uuid argument is given. It is read by closeIfAssetNotInSlot.
     */
    private var timeSlot: TimeSlot? = null

    /**
     * The position indexes currentAsset.attachments. A JSONException while building the Attachment
     * is printed and the download is skipped.
     */
    override fun onItemSelected(position: Int) {
        val o = currentAsset!!.attachments.optJSONObject(position)
        val attachment = try {
            Attachment(o)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }

        downloadAttachment(attachment, getJob(), currentAsset, this)
    }

    /**
     * Nothing is removed here. The method opens AttachmentEditActivity with the asset uuid, the
     * model type "asset" and the attachment uuid.
     */
    override fun onItemDeleted(position: Int) {
        val o = currentAsset!!.attachments.optJSONObject(position)
        val attachment = try {
            Attachment(o)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }

        val intent = Intent()
        intent.setClass(activity!!, AttachmentEditActivity::class.java)
        intent.putExtra("model_uuid", currentAsset!!.uuid)
        intent.putExtra("model_instance", "asset")
        intent.putExtra("attachment_uuid", attachment.uuid)
        startActivity(intent)
    }

    /**
     * Writes with the flag set to true, then aliases savedAsset to the same object, so onPause
     * sees no difference until the next edit.
     */
    private fun saveAsset() {
        FaDataStores.getInstance().assetStore.saveWithFlag(currentAsset, true)
        savedAsset = currentAsset
    }

    /**
     * Called on every onDataChanged, so it clears the container first. Without that, each refresh
     * would append a second set of rows. Every summary object supplies a title and a value, and
     * the value goes through orDash.
     */
    private fun populateCustomFields() {
        val data = CustomFieldUtils.buildFieldSummaries(
                currentAsset)

        val inflater = LayoutInflater.from(context)

        if (inflater != null) {
            val cftContainer = rootView?.findViewById<View>(R.id.asset_cf_lin_layout) as ViewGroup?
            if (cftContainer != null) {
                cftContainer.removeAllViews()
                for (i in 0 until data.length()) {
                    val item = data.optJSONObject(i)

                    val v = inflater.inflate(R.layout.view_record, null)
                    val title = v.findViewById<View>(R.id.title) as TextView?
                    title?.text = item.optString("title")
                    val value = v.findViewById<View>(R.id.value) as TextView?
                    value?.text = StringUtils.orDash(item.optString("value"))
                    // Every inflated row carries the same R.id.value. A generated id keeps the
                    // rows in one container from sharing an id.
                    value?.id = View.generateViewId()
                    cftContainer.addView(v)
                }

            }
        }
    }

    private fun updateEditButton() {
        editButton?.isEnabled = canEdit()
        editButton?.setOnClickListener(editClickListener)
    }

    /**
     * Uses request code 1. onActivityResult maps result 95 to onModelCleared and 96 to
     * onModelReloaded on a host activity that implements OnModelChangeListener.
     */
    private val editClickListener = View.OnClickListener {
        val intent = Intent(activity, AssetEditActivity::class.java)
        intent.putExtra("assetUuid", getAsset()!!.uuid)
        startActivityForResult(intent, 1)
    }

    private fun bindHistoryButton() {
        historyButton?.setOnClickListener(historyClickListener)
    }

    /**
     * Asks SyncService for the asset's history with ACTION_HISTORY. It then shows an indefinite
     * snackbar and keeps it in the inherited snackbar field, since an indefinite snackbar stays
     * until it is dismissed.
     */
    private val historyClickListener = View.OnClickListener {
        val intent = Intent(activity, SyncService::class.java)
        intent.action = "com.ixsatra.app.ACTION_HISTORY"
        intent.putExtra("asset", getAsset())
        SyncUtils.startIntentService(context, intent)
        val view = view
        if (view != null) {
            val snackBar = Snackbar.make(view, "Retrieving History", Snackbar.LENGTH_INDEFINITE)
            snackBar.show()
            snackbar = snackBar
        }
    }

    private val attachClickListener = View.OnClickListener { showAttachmentSourceDialog() }

    /**
     * The option index picks the path. 0 removes from this job after the accomplished-task check,
     * 1 opens the removal wizard with forAllCustomerJobs false, and 2 opens it with true.
     */
    private fun showAssetOptions() {
        val context = context
        if (context != null) {
            val dialogBuilder = AlertDialog.Builder(context)
            dialogBuilder.setItems(R.array.asset_remove_options) { dialog, which ->
                when (which) {
                    0 -> removeAssetOrWarn()
                    1 -> removeFromJobWithMode(false)
                    2 -> removeFromJobWithMode(true)
                }
            }
                    .show()
        }
    }

    /**
     * The result returns under REQUEST_ADD_TASK and reaches handleTaskResult only with RESULT_OK.
     */
    private fun startTaskSelection() {
        val intent = Intent(context, TaskListActivity::class.java)
        intent.putExtra("task_selection", true)
        startActivityForResult(intent, REQUEST_ADD_TASK)
    }

    /**
     * Logs the removal with code 2 before removing. On success the host activity gets result 96
     * and finishes. On failure the error message is shown and the screen stays open.
     */
    private fun removeAsset() {
        LogentriesUtils.logAsset(currentAsset, getJob(), null, 2)

        if (ModelUtils.removeAssetFromJob(getJob(), currentAsset)) {
            activity?.setResult(96)
            activity?.finish()
        } else {
            showMessage(R.array.removeAssetErrorMessage)
        }
    }

    /**
     * Returns silently when there is no asset, the asset cannot be updated, or there is no job. It
     * counts accomplished records for this job and asset, with the store variant chosen by
     * asset.isDirty. For example, a count of 3 shows the confirmation alert, while 0 removes at
     * once.
     */
    private fun removeAssetOrWarn() {
        val asset = currentAsset
        if (asset == null || !asset.canUpdate()) {
            return
        }

        val job = getJob() ?: return
        val jobUuid = job.uuid
        val accomplishedStore = AccomplishedStoreFactory.createAccomplishedStore(asset.isDirty)
        val assetUuid = asset.uuid
        val accomplishedCollection = accomplishedStore.findByJobAndCode(jobUuid, assetUuid)

        if (accomplishedCollection.count > 0) {
            showRemoveAccomplishedAlert()
        } else {
            removeAsset()
        }

    }

    /**
     * Unlike removeAssetOrWarn, this tells the user when updating is not permitted. The wizard
     * result returns under code 70, and onActivityResult then calls closeIfAssetNotInSlot whatever
     * the result code.
     */
    private fun removeFromJobWithMode(forAllCustomerJobs: Boolean) {
        val asset = currentAsset
        if (asset == null || !asset.canUpdate()) {
            showMessage(R.array.asset_update_not_permitted)
            return
        }

        val removeIntent = Intent(context, AssetWizardRemoveFromJobActivity::class.java)
        removeIntent.putExtra("asset_move_to_other_customer", forAllCustomerJobs)

        removeIntent.putExtra("job_uuid", getJob()?.uuid)

        removeIntent.putExtra("asset", currentAsset)
        startActivityForResult(removeIntent, 70)
    }

    /**
     * Either the entity-level Asset UPDATE permission or a writable model is enough.
     */
    private fun canEdit(): Boolean {
        return (Entities.getInstance().hasPermission("Asset", Entities.Permissions.UPDATE, true)
                || FormHelper.isModelWritable(currentAsset))
    }

    /**
     * Does nothing without a slot. It finishes the activity when the slot object held since
     * onCreate has no asset list or no longer contains currentAsset.
     */
    private fun closeIfAssetNotInSlot() {
        val slot = timeSlot
        if (slot != null) {
            val assets = slot.assets
            if (assets == null || !assets.contains(currentAsset)) {
                activity?.finish()
            }
        }
    }

    /**
     * The string array is read by index: 1 is the title, 0 the message, 3 the confirm label that
     * calls removeAsset, and 2 the cancel label. The array therefore needs at least four entries.
     */
    private fun showRemoveAccomplishedAlert() {
        val context = context
        if (context != null) {
            val strings = resources.getStringArray(R.array.asset_remove_accomplished_alert)
            AlertDialog.Builder(context)
                    .setTitle(strings[1])
                    .setMessage(strings[0])
                    .setPositiveButton(strings[3]) { dialog, which ->
                        removeAsset()
                    }
                    .setNegativeButton(strings[2], NoOpClickListener)
                    .create()
                    .show()
        }
    }

    override fun onActionClicked(view: View) {
        showAttachmentSourceDialog()
    }

    /**
     * Rereads the asset by its uuid, so changes written by other screens or by sync appear. When
     * the store returns null, the method returns and the views keep their old content.
     */
    override fun onDataChanged() {
        val store = FaDataStores.getInstance().assetStore
        currentAsset = store.get(currentAsset?.uuid) as Asset?
        val currentAsset = currentAsset ?: return

        nameText?.text = currentAsset.name
        serialText?.text = StringUtils.orDash(currentAsset.serialNumber)
        // typeText is filled from the manufacturer field.
        typeText?.text = StringUtils.orDash(currentAsset.manufacturer)
        makeText?.text = StringUtils.orDash(currentAsset.make)
        modelText?.text = StringUtils.orDash(currentAsset.model)

        populateCustomFields()

        descriptionText?.text = StringUtils.orDash(currentAsset.description)
        manufacturerNotesText?.text = StringUtils.orDash(currentAsset.manufacturerNotes)
        maintenanceNotesText?.text = StringUtils.orDash(currentAsset.maintenanceNotes)

        val location = currentAsset.location
        val customer = location?.customer
        val contact = currentAsset.contact

        // The customer is reached only through the location. An asset without a location therefore
        // hides both the customer and the location containers.
        if (customer != null) {
            customerCard?.setCustomer(customer)
            rootView?.findViewById<View>(R.id.asset_details_customer_container)?.visibility = View.VISIBLE
        } else {
            customerCard?.setCustomer(null)
            rootView?.findViewById<View>(R.id.asset_details_customer_container)?.visibility = View.GONE
        }

        if (location != null) {
            locationCard?.setLocation(location)
            rootView?.findViewById<View>(R.id.asset_details_location_container)?.visibility = View.VISIBLE
        } else {
            locationCard?.setLocation(null)
            rootView?.findViewById<View>(R.id.asset_details_location_container)?.visibility = View.GONE
        }

        // When there is no contact, the card is cleared, but its visibility is left as it was.
        if (contact != null) {
            contactCard?.setContact(contact)
            contactCard?.visibility = View.VISIBLE
        } else {
            contactCard?.setContact(null)
        }


        locationCard?.setArea(currentAsset.area)
        // Refreshes the attachments before handing them to the card, so the card gets the current
        // list rather than the one loaded with the asset.
        currentAsset.refreshAttachments()
        attachmentsCard?.setAttachments(currentAsset.attachments)

        // Rebuilds the accomplished list for the current job and asset on every refresh.
        val accomplishedList = JobUtils.instance.getAccomplishedForAsset(getJob(), currentAsset)
        accomplishedCard?.setAccomplishedList(accomplishedList)

    }

    override fun onSyncSuccess() {
        onDataChanged()
    }

    protected fun setUpViews() {
        bindViews()
    }

    /**
     * rootView must be assigned before setUpViews, because bindViews returns early while it is
     * null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_asset_details, container, false)
        setUpViews()
        setHasOptionsMenu(true)
        return rootView
    }

    /**
     * Refreshing on every resume shows store changes made by the edit, move and contact activities
     * this fragment launches.
     */
    override fun onResume() {
        super.onResume()
        onDataChanged()
    }

    /**
     * The job uuid is added only when a job exists. The accomplished record, its task and the
     * asset always go in the intent.
     */
    override fun onAccomplishedClicked(accomplished: Accomplished) {
        val intent = Intent(context, JobAssetTasksActivity::class.java)
        val job = getJob()
        if (job != null) {
            intent.putExtra("job_uuid", job.uuid)
        }
        intent.putExtra("acc", accomplished)
        intent.putExtra("task", accomplished.task)
        intent.putExtra("asset", currentAsset)
        startActivity(intent)
    }

    /**
     * Request codes 1, REQUEST_ADD_TASK (2), 73, 49 and 70 are handled here. Any other code goes
     * to the base class, which handles the attachment flows.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> {
                if (resultCode == 95) {
                    if (activity is OnModelChangeListener) {
                        val listener = activity as OnModelChangeListener
                        listener.onModelCleared()
                    }
                } else if (resultCode == 96) {
                    if (activity is OnModelChangeListener) {
                        val listener = activity as OnModelChangeListener
                        listener.onModelReloaded()
                    }
                }
            }
            REQUEST_ADD_TASK -> if (resultCode == Activity.RESULT_OK) {
                handleTaskResult(data)
            }
            // Code 73 comes back from the contact swap and from the customer and location moves.
            // With data present, the host gets result 95, is told the model was cleared, and the
            // fields are reloaded.
            73 -> {
                if (data == null) {
                    return
                }
                activity!!.setResult(95)
                if (activity is OnModelChangeListener) {
                    val listener = activity as OnModelChangeListener
                    listener.onModelCleared()
                }

                onDataChanged()
            }
            // Code 49 comes back from the new-job wizard. The returned job becomes the selected
            // job, and the job overview is opened.
            49 -> if (data != null) {
                val job = ParamUtils.getJobFromBundle(data.extras)
                try {
                    val slot = job.timeSlots[0]
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                Selected.selectJob(job.uuid)

                val overviewIntent = Intent(context, JobOverviewActivity::class.java)
                startActivity(overviewIntent)
            }
            70 -> {
                closeIfAssetNotInSlot()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The picker returns a model_type of "task" or "taskgroup" together with a uuid, and any other
     * type is ignored. getForJobTaskAsset is called for each chosen task with the current job and
     * asset.
     */
    fun handleTaskResult(intent: Intent?) {
        if (intent == null) {
            return
        }
        val selectedType = intent.getStringExtra("model_type")
        val selectedUuid = intent.getStringExtra("model_uuid")

        val stores = FaDataStores.getInstance()

        if (selectedType == "task") {
            val selectedTask = stores.taskStore.get(selectedUuid)
            if (selectedTask != null) {
                // When the job is dirty, the other accomplished store variant is used, matching
                // how removeAssetOrWarn chooses by dirtiness.
                val accomplishedStore = AccomplishedStoreFactory.createAccomplishedStore(getJob() != null && getJob()!!.isDirty)
                accomplishedStore.getForJobTaskAsset(getJob(), selectedTask, currentAsset)
                val accomplishedList = JobUtils.instance.getAccomplishedForAsset(getJob(), currentAsset)
                accomplishedCard?.setAccomplishedList(accomplishedList)
            }
        } else if (selectedType == "taskgroup") {
            val taskGroup = stores.taskGroupStore.get(selectedUuid)
            val tasks = taskGroup.tasks
            val tgLen = tasks.length()
            var j = 0
            while (j <= tgLen) {
                val task = tasks.optJSONObject(j)
                // Entries that are not JSON objects are skipped, as are entries with an empty
                // task_ref.
                if (task != null) {
                    val taskUuid = task.optString("task_ref")
                    if (taskUuid != null && !taskUuid.isEmpty()) {
                        val selTask = stores.taskStore.get(taskUuid)
                        if (selTask == null) {
                            // A task_ref with no task in the store is reported to crash reporting
                            // with the group name and the uuid. The remaining tasks are still
                            // processed.
                            val msg = String.format("Task group %s references missing task %s",
                                    taskGroup.name,
                                    taskUuid)
                            CrashReporting.recordException(Exception(msg))
                        } else {
                            stores.accomplishedStore.getForJobTaskAsset(getJob(), selTask, currentAsset)
                        }
                    }
                }
                j++
            }
        }
    }

    /**
     * With a slot, the menu offers asset options and job search. Without one, it offers only
     * adding the asset to a new job.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_asset, menu)
        if (isSlotSpecified()) {
            menu.findItem(R.id.action_add_asset_to_job)?.isVisible = false
            menu.findItem(R.id.action_asset_options)?.isVisible = true
            menu.findItem(R.id.action_search_jobs)?.isVisible = true
        } else {
            menu.findItem(R.id.action_add_asset_to_job)?.isVisible = true
            menu.findItem(R.id.action_asset_options)?.isVisible = false
            menu.findItem(R.id.action_search_jobs)?.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_asset_options -> {
                showAssetOptionsForSlot()
                true
            }
            // The new-job wizard result returns under code 49.
            R.id.action_add_asset_to_job -> {
                val wizard = NewJobWizardActivity.NewJobFromAsset(currentAsset)
                wizard.launchFromFragment(this, NewJobWizardActivity::class.java, 49)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Checks the argument rather than the timeSlot field, so it is true even when the store found
     * no slot for the uuid.
     */
    private fun isSlotSpecified(): Boolean {
        val bundle = arguments
        val slotUuid = bundle?.getString("slot_uuid")
        return StringUtils.isNotBlank(slotUuid)
    }

    /**
     * Rereads the slot from the store and returns silently when there is no asset, slot uuid,
     * activity, slot or job. A job that is not paused, active or not started only gets a broadcast
     * popup. Without update rights, only the keep-location removal dialog is offered.
     */
    private fun showAssetOptionsForSlot() {
        if (currentAsset == null) {
            return
        }

        val bundle = arguments
        val slotUuid = bundle?.getString("slot_uuid")
        if (StringUtils.isBlank(slotUuid)) {
            return
        }
        if (activity == null) {
            return
        }

        val slot = FaDataStores.getInstance().timeSlotStore.get(slotUuid)
        if (slot == null) {
            return
        }

        val job = slot.job ?: return

        if (!(job.isPaused || job.isActive || job.isNotStarted)) {
            Popup(R.array.remove_asset_from_job_message).broadcast()
        } else if (!Entities.getInstance().hasPermission("Asset", Entities.Permissions.UPDATE, true)
                && !FormHelper.isModelWritable(currentAsset)) {
            if (fragmentManager != null) {
                val dlg = AssetJobDetailsFragment.RemoveAssetKeepLocationOnlyDialogFragment()
                dlg.show(fragmentManager!!, "")
            }
        } else {
            showAssetOptions()
        }
    }

    /**
     * Serves as the cancel action of the remove confirmation. The dialog dismisses itself on a
     * click, so nothing else is needed.
     */
    private val NoOpClickListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // No action
        }
    }

    /**
     * Acts only when the asset's location has a customer. The contact chooser returns under code
     * 73, which reloads the fields.
     */
    override fun onSwapClick(view: View) {
        val location = currentAsset?.location
        val customer = location?.customer
        val context = context
        if (customer != null && context != null) {
            val intent = Intent()
            intent.setClass(context, AssetContactActivity::class.java)
            intent.putExtra("assetUuid", currentAsset?.uuid)
            startActivityForResult(intent, 73)
        }
    }

    /**
     * Saves at once instead of waiting for onPause. After saveAsset aliases the copies, the pause
     * check finds nothing left to write.
     */
    override fun onAreaChanged(newArea: String) {
        currentAsset?.area = newArea
        saveAsset()
    }

    override fun onActionPressed(view: View) {
        onSwapClick(view)
    }

    /**
     * Requests the location's history rather than the asset's, and unlike the asset history button
     * shows no snackbar.
     */
    override fun onHistoryClick(view: View) {
        val location = currentAsset?.location
        if (location != null) {
            val intent = Intent(activity, SyncService::class.java)
            intent.action = "com.ixsatra.app.ACTION_HISTORY"
            intent.putExtra("location", location)
            SyncUtils.startIntentService(context, intent)
        }
    }

    /**
     * AssetMoveActivity is told what to change through the intent action. Here it is
     * "action_change_customer", and the result returns under code 73.
     */
    override fun onCustomerActionClicked(view: View) {
        val location = currentAsset?.location
        val customer = location?.customer
        val context = context
        if (customer != null && context != null) {
            val intent = Intent()
            intent.setClass(context, AssetMoveActivity::class.java)
            intent.putExtra("asset_uuid", currentAsset?.uuid)
            intent.action = ("action_change_customer")
            startActivityForResult(intent, 73)
        }
    }

    /**
     * Same move screen and request code as the customer change, but with the
     * "action_change_location" action.
     */
    override fun onActionClick(view: View) {
        val location = currentAsset?.location
        val customer = location?.customer
        val contact = currentAsset?.contact
        if (customer != null) {
            val intent = Intent()
            intent.setClass(activity!!, AssetMoveActivity::class.java)
            intent.putExtra("asset_uuid", currentAsset?.uuid)
            intent.action = ("action_change_location")
            startActivityForResult(intent, 73)
        }
    }

    /**
     * The casts on the main fields are non-null, so a layout lacking one of those ids throws here.
     * Every action is enabled from one canEdit result, computed once at bind time.
     */
    protected fun bindViews() {
        val rootView = rootView ?: return
        nameText = rootView.findViewById<View>(R.id.asset_details_name_text) as TextView
        serialText = rootView.findViewById<View>(R.id.asset_details_serial_number) as TextView
        typeText = rootView.findViewById<View>(R.id.asset_details_name_type) as TextView
        makeText = rootView.findViewById<View>(R.id.asset_details_make) as TextView
        modelText = rootView.findViewById<View>(R.id.asset_details_model) as TextView
        editButton = rootView.findViewById<View>(R.id.edit_asset_details_button) as ImageButton
        historyButton = rootView.findViewById<View>(R.id.btn_history) as ImageButton
        descriptionText = rootView.findViewById<View>(R.id.asset_additional_1_t) as TextView
        manufacturerNotesText = rootView.findViewById<View>(R.id.asset_additional_2_t) as TextView
        maintenanceNotesText = rootView.findViewById<View>(R.id.asset_additional_3_t) as TextView

        contactCard = rootView.findViewById<View>(R.id.asset_details_contact_card) as ContactCard
        locationCard = rootView.findViewById<View>(R.id.asset_details_location_card) as LocationCard
        customerCard = rootView.findViewById<View>(R.id.asset_details_customer_card) as CustomerCard
        attachmentsCard = rootView.findViewById<View>(R.id.asset_attachments) as AttachmentsCard
        accomplishedCard = rootView.findViewById<View>(R.id.asset_details_related_jobs) as AccomplishedCard

        locationCard?.setLocationCardListener(this)
        customerCard?.setCustomerCardListener(this)
        contactCard?.setContactCardListener(this)
        attachmentsCard?.setAttachmentsCardListener(this)

        val canEdit = canEdit()

        customerCard?.setActionEnabled(canEdit)
        // Swapping the location also needs the Location class-level update check, beyond canEdit.
        val canSwapLocation = canEdit && Location.canUpdate()
        locationCard?.setActionButtonEnabled(canSwapLocation)
        locationCard?.setEditAreaEnabled(canEdit)

        contactCard?.setActionEnabled(canEdit)
        contactCard?.setAllowSwapContact(canEdit)
        attachmentsCard?.setActionEnabled(canEdit)
        attachmentsCard?.setEditAttachmentsEnabled(canEdit)

        updateEditButton()
        bindHistoryButton()

        // The view with id btn_back serves as the attach button. It opens the attachment source
        // dialog, like the attachments card action.
        val attachButton = rootView.findViewById<View>(R.id.btn_back) as ImageButton?
        attachButton?.isEnabled = canEdit
        attachButton?.setOnClickListener(attachClickListener)

        // Accomplished tasks are only shown for an asset opened from a time slot
        val showAccomplished = isSlotSpecified() && Entities.getInstance().hasPermission("Task", Entities.Permissions.LIST, true)
        // The same visibility drives the card, its wrapper and the add-task button, so all three
        // appear or hide together.
        val accomplishedVisibility = UIUtils.toVisibility(showAccomplished)

        accomplishedCard?.visibility = accomplishedVisibility
        accomplishedCard?.setUiInteractionProvider(this)
        accomplishedCard?.setAccomplishedCardListener(this)

        val accomplishedContainer = rootView.findViewById<View>(R.id.wrapper_accomplished) as ViewGroup?
        accomplishedContainer?.visibility = accomplishedVisibility

        val addTaskButton = rootView.findViewById<View>(R.id.asset_details_add_task_button) as ImageButton?

        addTaskButton?.visibility = accomplishedVisibility
        addTaskButton?.setOnClickListener { startTaskSelection() }
    }

    fun getAssetUuid(): String? {
        return currentAsset?.uuid
    }

    fun getAsset(): Asset? {
        return currentAsset
    }

    /**
     * Loads the asset twice from the store, once as the working copy and once as the saved
     * baseline. It also sets the shared pendingModel to this asset, so that field reflects the
     * most recently created fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            val uuid = args.getString("asset_uuid")
            currentAsset = FaDataStores.getInstance().assetStore.get(uuid)
            savedAsset = FaDataStores.getInstance().assetStore.get(uuid)
            AttachmentsBaseFragment.pendingModel = currentAsset
            val slotUuid = args.getString("slot_uuid")
            if (StringUtils.isNotBlank(slotUuid)) {
                timeSlot = FaDataStores.getInstance().timeSlotStore.get(slotUuid)
            }
        }
    }

    /**
     * Writes the asset only when its content differs from savedAsset, so resuming and pausing
     * without edits causes no save.
     */
    override fun onPause() {
        super.onPause()
        val current = currentAsset
        if (current != null && !current.isContentEqual(savedAsset)) {
            saveAsset()
        }
    }

    companion object {
        /**
         * The other request codes used in this fragment (1, 49, 70, 73) are written as literals
         * where they are used.
         */
        private val REQUEST_ADD_TASK = 2
    }
}
