package com.ixsatra.app.base

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.ixsatra.app.FAApplication
import com.ixsatra.app.FAConstants
import com.ixsatra.app.R
import com.ixsatra.app.data.Selected
import com.ixsatra.app.data.models.Asset
import com.ixsatra.app.data.models.Job
import com.ixsatra.app.data.models.Location
import com.ixsatra.app.data.models.User
import com.ixsatra.app.data.stores.JobStoreFactory
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.ui.CrewMembersActivity
import com.ixsatra.app.ui.IUIConfirmationResponse
import com.ixsatra.app.ui.IUIInputResponse
import com.ixsatra.app.ui.IUIInteractionProvider
import com.ixsatra.app.ui.IUISelectedCrewResponse
import com.ixsatra.app.ui.JobsListOnlyActivity
import com.ixsatra.app.ui.SignatureNewActivity
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.CrewMember
import com.ixsatra.app.utils.Settings
import com.ixsatra.app.utils.UIUtils
import com.google.android.material.snackbar.Snackbar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException

/**
 * Base fragment class.
 *
 * This class handles the event bus sync messaging events of the app
 */
abstract class BaseFragment : Fragment(), IUIInteractionProvider {

    val settings: Settings = FAApplication.getSettings()

    var snackbar: Snackbar? = null

    /**
     * Current historical context job. This is used for history flow and is not affected
     * by the active user selection
     */
    private var historicalJob: Job? = null

    /**
     * Current activity job. This is used for activity flow and is not affected
     * by the globally selected job.
     *
     * This is independent of the currently selected job (Selected.selectedJob)
     * and is instead inited from the arguments of the fragment as it is being used
     * as an override job.
     *
     * By default the fragment will function based on the current selected job but when
     * this field is inited the fragment will keep displaying info about this job.
     */
    private var activityJob: Job? = null

    private var pendingCrewResponse: IUISelectedCrewResponse? = null
    private var pendingConfirmation: IUIConfirmationResponse? = null

    protected fun showToast(message : String){
        val activity = activity
        if(activity != null) {
            // Posting to the UI thread lets this be called from background threads. Nothing is
            // shown while the fragment is detached.
            activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Default dialog listener. You can override this and add your
     * own implementation instead (not call super).
     */
    override fun showMessage(id: Int) {
        showAlertDialog(id, null, null,null)
    }

    /**
     * Default dialog listener. You can override this and add your
     * own implementation instead (not call super).
     */
    override fun requestConfirmation(messageId: Int, uiResponse: IUIConfirmationResponse) {
        // Button listeners map to confirmation indexes: yes is 0, no is 1 and cancel is 2. Request
        // 9 in onActivityResult reports approval with the same index 0.
        val yesListener = DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> uiResponse!!.onConfirmed(0) }
        val noListener = DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> uiResponse!!.onConfirmed(1) }
        val cancelListener = DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> uiResponse!!.onConfirmed(2) }
        showAlertDialog(messageId, yesListener, noListener, cancelListener)
    }

    /**
     * Default dialog listener. You can override this and add your
     * own implementation instead (not call super).
     */
    override fun requestInput(titleId: Int, uiResponse: IUIInputResponse) {
        UIUtils.showInputDialog(context, titleId, object : UIUtils.OnAlertInputListener {
            override fun onInputEntered(input: String) {
                uiResponse.onInput(input)
            }
        })
    }

    override fun assignCrew(job: Job, operation: String, selectedCrewResponse: IUISelectedCrewResponse) {
        pendingCrewResponse = selectedCrewResponse
        val intent = Intent(context, CrewMembersActivity::class.java)
        intent.putExtra("operation", operation)
        intent.putExtra("job_uuid", job.uuid)
        // The request code picked here decides which result extra onActivityResult reads back, so
        // these codes must stay in step with the branches there.
        startActivityForResult(intent,
            if (operation == FAConstants.CREW_OPERATION.REMOVE.toString()) 15 else 16)
    }

    override fun confirmCrewRemoval(job: Job, crew: List<CrewMember>, uiResponse: IUIConfirmationResponse) {
        val intent = Intent(context, SignatureNewActivity::class.java)
        intent.putExtra("job_uuid", Job.uuidOf(job))
        intent.putExtra("is_presignature", false)
        intent.putParcelableArrayListExtra("crew_members", ArrayList(crew))
        pendingConfirmation = uiResponse
        startActivityForResult(intent, 9)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request 15 is started only for the REMOVE operation and reads "crew_members".
            // Request 16 covers every other operation and reads "users". In both cases the pending
            // callback is cleared even when nothing was returned, so it is never invoked for an
            // empty or cancelled selection.
            15 -> {
                val members: List<CrewMember>? = data?.getParcelableArrayListExtra("crew_members")
                if (members != null && members.size > 0) {
                    pendingCrewResponse?.onCrewSelected(members)
                }
                pendingCrewResponse = null
            }
            16 -> {
                val usersSelected: MutableList<User>? = data?.getParcelableArrayListExtra("users")
                if (usersSelected != null && usersSelected.size > 0) {
                    pendingCrewResponse?.onUsersSelected(usersSelected)
                }
                pendingCrewResponse = null
            }
            // Only a RESULT_OK result consumes the pending confirmation. On any other result the
            // callback is neither invoked nor cleared, and the next confirmCrewRemoval call
            // replaces it.
            9 -> if (resultCode == Activity.RESULT_OK) {
                pendingConfirmation?.onConfirmed(0)
                pendingConfirmation = null
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun showNotice(messageResourceId: Int) {
        // The string is looked up through the application context, so resolving it does not depend
        // on the fragment being attached.
        val application = FAApplication.getAppContext()
        val message = application.getString(messageResourceId)
        showToast(message)
    }

    /**
     * Handles generated event bus events after a successful
     * sync
     */
    @Throws(JSONException::class)
    open fun onSyncSuccess() {
        onDataChanged()
    }

    /**
     * Handles generated event bus events after a failed
     * sync
     */
    open fun onSyncError(){

    }

    /**
     * Handles generated event bus events after a successful
     * job action
     */
    open fun onJobAction() {
        onDataChanged()
    }

    /**
     * Called after any data changes/refreshes as a result of:
     *
     * 1) Sync or mass download of attachments
     * 2) Job action has been performed
     */
    open fun onDataChanged() {}

    /**
     * Handles generated event bus events after a successful
     * attachment mass download
     */
    open fun onAttachmentMassDownloadSuccess() {
        onDataChanged()
    }

    /**
     * Reloads the current job from its store, or clears the selection when
     * no historical or activity job is set.
     */
    fun refreshJob() {
        if (historicalJob != null) {
            val jobStore = JobStoreFactory.createJobStore(true)
            // The store may return null here. The next getJob call then reloads the job from the
            // fragment arguments.
            historicalJob = jobStore[historicalJob!!.uuid] as Job?
        } else if (activityJob != null) {
            // The lock state of the cached job decides which store it is reloaded from.
            val jobStore = JobStoreFactory.createJobStore(activityJob!!.isLockedForCurrentUser())
            activityJob = jobStore[activityJob!!.uuid] as Job?
        } else {
            // Without an override job, the global selection is fetched again.
            Selected.refresh()
        }
    }

    /**
     * Handles generated event bus events
     *
     * @param messageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(JSONException::class)
    open fun onSyncEvent(messageEvent: SyncService.SyncMessage) {
        // "Error" is the message shown when the fragment has no context.
        var message = "Error"
        when (messageEvent.event) {
            FAConstants.SYNC_EVENT.SYNC_SUCCESS -> onSyncSuccess()
            FAConstants.SYNC_EVENT.SYNC_ERROR -> onSyncError()
            FAConstants.SYNC_EVENT.JOB_ACTION -> onJobAction()
            FAConstants.SYNC_EVENT.ATTACHMENT_MASS_DOWNLOAD_SUCCESS -> onAttachmentMassDownloadSuccess()
            FAConstants.SYNC_EVENT.HISTORY_OF_ASSET_RETRIEVED -> {
                val currentActivity = getActivity()
                if (currentActivity != null) {
                    // Clears any "history empty" or error snackbar before the history list opens.
                    dismissSnackbar()
                    val intent = Intent(currentActivity, JobsListOnlyActivity::class.java)
                    intent.putExtra("is_history", true)
                    val payload = messageEvent.payload
                    // The asset extra is optional. A payload of another type still opens the
                    // history list, just without an asset.
                    if (payload is Asset) {
                        intent.putExtra("asset", payload)
                    }
                    currentActivity.startActivity(intent)
                }
            }
            FAConstants.SYNC_EVENT.HISTORY_OF_LOCATION_RETRIEVED -> {
                val activity = getActivity()
                if (activity != null) {
                        dismissSnackbar()
                        val intent = Intent(activity, JobsListOnlyActivity::class.java)
                        intent.putExtra("is_history", true)
                        intent.putExtra("location",messageEvent.payload as Location )
                        activity.startActivity(intent)

                }
            }
            FAConstants.SYNC_EVENT.HISTORY_OF_ASSET -> {
                message = if (context != null) context!!.getString(R.string.history_empty_for_asset) else "Error"
                showSnackbarMessage(message)
            }
            FAConstants.SYNC_EVENT.HISTORY_OF_LOCATION -> {
                message = if (context != null) context!!.getString(R.string.history_empty_for_location) else "Error"
                showSnackbarMessage(message)
            }
            FAConstants.SYNC_EVENT.HISTORY_ERROR -> {
                message = if (context != null) context!!.getString(R.string.history_error) else "Error"
                showSnackbarMessage(message)
            }
            else -> {}
        }
    }

    /**
     * Returns the historical job, else the activity job from the arguments,
     * else the selected job.
     */
    fun getJob(): Job? {
        // While the historical job is still null, the store lookup is retried on every call. A
        // uuid that is not found therefore costs a lookup each time.
        if (historicalJob == null) {
            val args = arguments
            if (args != null && args.containsKey("historical_job_uuid")) {
                val uuid = args.getString("historical_job_uuid")
                if (uuid != null) {
                    val jobStore = JobStoreFactory.createJobStore(true)
                    historicalJob = jobStore[uuid] as Job?
                }
            }
        }
        // A historical job always takes precedence over the activity job and over the global
        // selection.
        if (historicalJob != null) {
            return historicalJob!!
        }
        val args = arguments
        if (args != null && args.containsKey("activity_job_uuid")) {
            val uuid = args.getString("activity_job_uuid")
            // The activity job is loaded only while it is null, so later calls reuse the cached
            // instance until refreshJob reloads it.
            if (uuid != null && activityJob == null) {
                val jobStore = JobStoreFactory.createJobStore(false)
                activityJob = jobStore[uuid] as Job?
            }
        }
        // With neither override set, the result follows whatever job is currently selected.
        return if (activityJob != null) {
            activityJob!!
        } else Selected.selectedJob
    }

    fun dismissSnackbar() {
        if (this.snackbar != null) {
            this.snackbar!!.dismiss()
            this.snackbar = null
        }
    }

    fun showSnackbarMessage(message: String) {
        // Skipped when the fragment is detached or has no view, because a snackbar needs a view to
        // anchor to.
        if (activity != null) {
            val view = view
            if (view != null) {
                dismissSnackbar()
                // The snackbar is indefinite, so it stays until it is replaced, its OK action is
                // tapped, or dismissSnackbar runs. Only the latest one is tracked.
                val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok) { }
                snackbar.show()
                this.snackbar = snackbar
            }
        }
    }

    /**
     * Shows a dialog fragment with the passed message and optional button listeners.
     * @param message
     * @param yesClicked     listener for YES button
     * @param noClicked      listener for NO button
     * @param cancelClicked  listener for CANCEL button
     */
    protected fun showAlertDialog(
        message: Int,
        yesClicked: DialogInterface.OnClickListener?,
        noClicked: DialogInterface.OnClickListener?,
        cancelClicked: DialogInterface.OnClickListener?
    ) {
        val fragmentManager = fragmentManager
        val dialog: DialogFragment =
            AlertDialogFragment.newInstanceWithListeners(message, yesClicked, noClicked, cancelClicked)
        // Without a fragment manager the dialog is silently not shown.
        if (fragmentManager != null) {
            dialog.show(fragmentManager, "Alert")
        }
    }

    override fun onResume() {
        super.onResume()
        // Records the simple name of the resumed fragment's concrete class as the pending push
        // channel.
        FAApplication.currentScreenName = javaClass.simpleName

        // EventBus rejects a second registration of the same subscriber, and onResume runs many
        // times. The check makes repeated resumes harmless.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        // Unregistering only in onDestroy means events are still delivered while the fragment is
        // paused or stopped.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }
}
