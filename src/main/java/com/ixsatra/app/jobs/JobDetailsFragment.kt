/*
 * Shows one job's details and lets the user edit them: state icon, scheduled, due and completed
 * dates, description, custom fields, pre- and post-work signature blocks, and the auto-invoice
 * email. The job always comes from getJob(); edits go back through jobDbStore or customerDbStore,
 * and saveJobData reloads the job and repoints the custom-field table afterwards. onCreate
 * resolves the customer, onCreateView inflates the layout and runs populateViews (findViews, then
 * every binder), and onResume registers for EventBus, reloads the job and, on every resume after
 * the first, rebinds through onDataChanged. Signature images with a URL but no base64 are
 * requested from SignaturesService, whose SIGNATURE_SUCCESS or SIGNATURE_ERROR messages reach
 * onEvent and rebind the matching block through doJobRefresh.
 */
package com.ixsatra.app.jobs

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.ixsatra.app.Actions
import com.ixsatra.app.AnalyticSingleton
import com.ixsatra.app.FAApplication
import com.ixsatra.app.FAConstants
import com.ixsatra.app.R
import com.ixsatra.app.base.BaseFragment
import com.ixsatra.app.data.db.stores.CicoDbStore
import com.ixsatra.app.data.db.stores.CustomerDbStore
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.db.stores.JobDbStore
import com.ixsatra.app.data.models.Customer
import com.ixsatra.app.data.models.Job
import com.ixsatra.app.services.SignaturesService
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.ui.CustomFieldsAvailableActivity
import com.ixsatra.app.ui.ModalBottomSheet
import com.ixsatra.app.ui.SignatureNewActivity
import com.ixsatra.app.ui.foundation.FAJobBaseActivity
import com.ixsatra.app.utils.CrashReporting
import com.ixsatra.app.utils.CrewMember
import com.ixsatra.app.utils.CustomFieldInstance
import com.ixsatra.app.utils.CustomFieldUtils
import com.ixsatra.app.utils.DateUtils
import com.ixsatra.app.utils.FAWorkflowPermissions
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.SyncUtils
import com.ixsatra.app.utils.ToolsKt
import com.ixsatra.app.validators.EmailValidator
import com.ixsatra.app.widgets.CustomFieldsTableLayout
import com.ixsatra.app.widgets.RowEditText
import com.github.clans.fab.FloatingActionButton

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException

/**
 * The view fields below are filled by findViews and read with !! by every binder, so findViews
 * (run first inside populateViews from onCreateView) must come before any bind or refresh call.
 */
class JobDetailsFragment : BaseFragment() {
    /**
     * The inflated fragment_job_details layout; the signature helpers look up their containers in
     * it on every call, not in cached fields.
     */
    private var rootView: View? = null
    /**
     * Taken from the arguments or the customer store in onCreate. While it is null the invoice
     * email and auto-invoice switch stay disabled.
     */
    private var customer: Customer? = null
    /**
     * The current user's crew entry, set in onCreate and again by reloadCrewMember;
     * signatureClickListener refuses a post-work signature once it reports isDone.
     */
    private var crewMember: CrewMember? = null
    private var statusView: TextView? = null
    private var actionButton: FloatingActionButton? = null
    private var iconView: ImageView? = null
    private var iconLabelView: TextView? = null
    private var startDateView: TextView? = null
    private var startTimeView: TextView? = null
    private var dueDateView: TextView? = null
    private var completedDateView: TextView? = null
    private var descriptionEdit: RowEditText? = null
    private var customFieldsLayout: CustomFieldsTableLayout? = null
    /**
     * Set to true only when the user taps a saved-signature area. onEvent shows the export-error
     * toast only while it is true, so fetches started by onResume fail without a toast; both
     * signature events reset it to false.
     */
    private var signatureAwaiting = false
    private var autoInvoiceRow: View? = null
    private var autoInvoiceSwitch: SwitchCompat? = null
    private var invoiceLabel: TextView? = null
    private var invoiceEdit: EditText? = null
    /**
     * Index of the menu item whose icon updateMenuIcon changes; nothing in this class moves it
     * from 0.
     */
    private var menuItemIndex = 0
    private var menu: Menu? = null
    /**
     * Set by descriptionWatcher after an edit; onDestroy sends one JOB_DESCRIPTION_MODIFIED
     * analytics event when it is true, and onCreate resets it.
     */
    private var descriptionChanged = false
    private var viewCache: HashMap<*, *>? = null
    /**
     * Both store handles are taken once, when the fragment object is constructed.
     */
    private val jobDbStore: JobDbStore? = FaDataStores.getInstance().jobStore
    private val customerDbStore: CustomerDbStore? = FaDataStores.getInstance().customerStore
    /**
     * True until the first onResume. bindInvoiceSection attaches its listeners only while it is
     * true, and onResume skips onDataChanged on the first pass because onCreateView has just bound
     * every view.
     */
    private var firstResume = true

    /**
     * Handles request code 21: saves the declaration UUIDs chosen in CustomFieldsAvailableActivity
     * onto the job, then reloads the table. Both failure types give the same toast, crash report
     * and log line, and the table is not reloaded.
     */
    private fun applyCustomFieldUuids(uuidList: ArrayList<String>) {
        try {
            CustomFieldUtils.saveFields(uuidList, getJob())
            refreshCustomFields()
        } catch (e: JSONException) {
            Toast.makeText(activity, R.string.error_invalid_custom_field, Toast.LENGTH_SHORT).show()
            CrashReporting.recordException(e)
            Log.e("ServiceApp", e.message ?: e.toString())
        } catch (e: CustomFieldInstance.CustomFieldInstanceInvalidException) {
            Toast.makeText(activity, R.string.error_invalid_custom_field, Toast.LENGTH_SHORT).show()
            CrashReporting.recordException(e)
            Log.e("ServiceApp", e.message ?: e.toString())
        }
    }

    /**
     * Chooses one of three states from the job's stored signature. No base64 and a blank URL shows
     * the take-signature action and hides the saved area. A URL but no base64 shows the saved
     * area, whose tap starts SignaturesService, and makes the action INVISIBLE so it keeps its
     * space. Any base64 shows the action and draws signatureBitmap into signature_image. For
     * example, base64 null with URL present gives area VISIBLE and action INVISIBLE.
     */
    private fun bindPostWorkSignature() {
        val isBase64Null = getJob()!!.signatureBase64 == null
        val isSignatureUrlBlank = StringUtils.isBlank(getJob()!!.signatureUrl)
        val postWorkSignatureView = rootView!!.findViewById<ViewGroup>(R.id.post_work_signature)
        val offlineSignatureView = postWorkSignatureView!!.findViewById<View>(R.id.signature_area)
        val signatureView = postWorkSignatureView!!.findViewById<View>(R.id.signature_action)
        if (isBase64Null && isSignatureUrlBlank) {
            offlineSignatureView.visibility = View.GONE
            signatureView.visibility = View.VISIBLE
        } else if (isBase64Null) {
            offlineSignatureView.visibility = View.VISIBLE
            signatureView.visibility = View.INVISIBLE
        } else {
            offlineSignatureView.visibility = View.GONE
            signatureView.visibility = View.VISIBLE
            val sigImageView =
                postWorkSignatureView!!.findViewById<ImageView>(R.id.signature_image)
            sigImageView.setImageDrawable(
                BitmapDrawable(
                    this.resources,
                    getJob()!!.signatureBitmap
                )
            )
        }
    }

    /**
     * Same three-state choice as bindPostWorkSignature, reading the pre-work base64, URL and
     * bitmap and working inside the pre_work_signature container.
     */
    private fun bindPreWorkSignature() {
        val isPreBase64Null = getJob()!!.preSignatureBase64 == null
        val isPreUrlBlank = StringUtils.isBlank(getJob()!!.preSignatureUrl)
        val preWorkSignatureView = rootView!!.findViewById<ViewGroup>(R.id.pre_work_signature)
        val offlineSignatureView = preWorkSignatureView!!.findViewById<View>(R.id.signature_area)
        val signatureView = preWorkSignatureView!!.findViewById<View>(R.id.signature_action)
        if (isPreBase64Null && isPreUrlBlank) {
            offlineSignatureView.visibility = View.GONE
            signatureView.visibility = View.VISIBLE
        } else if (isPreBase64Null) {
            offlineSignatureView.visibility = View.VISIBLE
            signatureView.visibility = View.INVISIBLE
        } else {
            offlineSignatureView.visibility = View.GONE
            signatureView.visibility = View.VISIBLE
            val sigImageView = preWorkSignatureView!!.findViewById<ImageView>(R.id.signature_image)
            sigImageView.setImageDrawable(
                BitmapDrawable(
                    this.resources,
                    getJob()!!.preSignatureBitmap
                )
            )
        }
    }

    /**
     * The spinner is shown before the activity check, so it appears even when no service starts.
     * signatureType 1 comes back in the SyncMessage payload, where doJobRefresh uses it to pick
     * the post-work block.
     */
    private fun startPostWorkSignatureService() {
        showPostWorkProgress()
        if (activity != null) {
            val intent = Intent(context, SignaturesService::class.java)
            intent.putExtra("jobUuid", getJob()!!.uuid)
            intent.putExtra("signatureType", 1)
            requireActivity().startService(intent)
        }
    }

    /**
     * Pre-work counterpart; signatureType 0 makes doJobRefresh rebind the pre-work block.
     */
    private fun startPreWorkSignatureService() {
        showPreWorkProgress()
        if (activity != null) {
            val intent = Intent(context, SignaturesService::class.java)
            intent.putExtra("jobUuid", getJob()!!.uuid)
            intent.putExtra("signatureType", 0)
            requireActivity().startService(intent)
        }
    }

    /**
     * Called only from doJobRefresh; bindPostWorkSignature, which runs right after it, restores
     * the saved area and action visibility.
     */
    private fun hidePostWorkProgress() {
        val postWorkSignatureView = rootView!!.findViewById<ViewGroup>(R.id.post_work_signature)
        val progressView = postWorkSignatureView!!.findViewById<View>(R.id.progress)
        progressView.visibility = View.GONE
    }

    private fun hidePreWorkProgress() {
        val preWorkSignatureView = rootView!!.findViewById<ViewGroup>(R.id.pre_work_signature)
        val progressView = preWorkSignatureView!!.findViewById<View>(R.id.progress)
        progressView.visibility = View.GONE
    }

    // Opens the signature screen; a view tagged "is_presignature" takes the pre-work signature.
    private val signatureClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val isPreWorkSig = v.tag != null && v.tag == "is_presignature"

            // Post-work branch. Checks run in order and the first failure shows its dialog and
            // stops: not allowed to complete, not started, job completed, this crew member done.
            // Only when all pass is the event logged and the signature screen opened.
            if (!isPreWorkSig) {
                val settings = FAApplication.getSettings()
                // && binds tighter than ||. The job qualifies when it can be modified and is not
                // locked for this user, or when it is locked and this user's crew entry can
                // complete, is not scheduled, and crew state control is enabled for the job.
                val canComplete = (getJob()!!.canBeModified() && !getJob()!!.isLockedForCurrentUser
                    || getJob()!!.isLockedForCurrentUser
                        && getJob()!!.crewMap[settings.userUuidOrMobile]!!.canComplete()
                        && !getJob()!!.crewMap[settings.userUuidOrMobile]!!.isScheduled
                        && FAWorkflowPermissions.isCrewStateControlEnabled(getJob()))
                if (!canComplete) {
                    showStringArrayDialog(R.array.cannot_complete_job, false, 0)
                    return
                } else if (getJob()!!.isNotStarted) {
                    showStringArrayDialog(R.array.cannot_complete_job, false, 0)
                    return
                } else if (getJob()!!.isCompleted) {
                    showStringArrayDialog(R.array.cannot_complete_already, false, 0)
                    return
                } else if (crewMember!!.isDone) {
                    showStringArrayDialog(R.array.cannot_complete_already, false, 0)
                    return
                } else {
                    AnalyticSingleton.INSTANCE.logJobEvent(
                        Actions.JOB_POST_WORK_SIGNATURE,
                        getJob()!!.jobId
                    )
                }
            } else {
                // Pre-work branch: a completed job shows the share_signature message instead of
                // opening the signature screen.
                if (getJob()!!.isCompleted) {
                    showStringArrayDialog(R.array.share_signature, false, 0)
                    return
                }
                AnalyticSingleton.INSTANCE.logJobEvent(Actions.JOB_PRE_WORK_SIGNATURE, getJob()!!.jobId)
            }
            val intent = Intent(activity, SignatureNewActivity::class.java)
            intent.putExtra("job_uuid", Job.uuidOf(getJob()))
            intent.putExtra("is_presignature", isPreWorkSig)
            // onActivityResult reacts to these codes only when the result is RESULT_OK.
            startActivityForResult(intent, if (isPreWorkSig) 8 else 9)
        }
    }

    /**
     * Turns a picked date or time into a shift for every scheduled slot. The picked Calendar is
     * converted to UTC epoch seconds, and the original time, passed in milliseconds, is divided by
     * 1000, so both sides are in seconds. For example, original 1,000,000 s and picked 1,003,600 s
     * gives timeDiff 3600, which moves every slot one hour later. A sync is requested and the job
     * saved in both branches.
     */
    private fun applyPickedDateTime(calendar: Calendar, originalMillis: Long) {
        val utc = DateUtils.toUtc(DateUtils.fromEpochSeconds(calendar.timeInMillis / 1000))
        val timeDiff = (utc?.getMilliseconds(DateUtils.UTC_ZONE) ?: 0) / 1000 - originalMillis / 1000
        SyncUtils.startSync(activity, true)
        // A GONE start-time view means bindDates found no first slot time. In that case the time
        // picker opens next without rebinding the dates; otherwise the date fields are redrawn.
        if (startTimeView!!.visibility == View.GONE) {
            getJob()!!.shiftScheduledSlots(timeDiff)
            jobDbStore!!.save(getJob()!!)
            showDateTimePicker(false)
        } else {
            getJob()!!.shiftScheduledSlots(timeDiff)
            jobDbStore!!.save(getJob()!!)
            bindDates()
        }
    }

    private fun saveJobData() {
        // Saving and reloading run on the main dispatcher; with no job nothing happens.
        GlobalScope.launch(Dispatchers.Main) {
            // With the job present, the table is repointed through setSources to the job getJob()
            // returns after refreshJob, so later field edits go to that object.
            getJob()?.let {
                jobDbStore!!.save(it)
                refreshJob()
                customFieldsLayout!!.setSources(getJob(), null, getJob())
            }
        }
    }

    /**
     * Uses the current user's crew state to pick the icon, taking the first match of scheduled,
     * started, paused, done; with no crew entry or no matching state the icon is left as it is.
     */
    private fun updateMenuIcon() {
        var crewMember: CrewMember? = null
        if (getJob() != null) {
            crewMember = getJob()!!.getCrewMember(FAApplication.getSettings().userUuidOrMobile)
        }
        if (crewMember != null) {
            if (crewMember.isScheduled) {
                menu?.getItem(menuItemIndex)?.setIcon(R.drawable.ic_play_white_24)
            } else if (crewMember.isStarted) {
                menu?.getItem(menuItemIndex)?.setIcon(R.drawable.ic_check_white_24)
            } else if (crewMember.isPaused) {
                menu?.getItem(menuItemIndex)?.setIcon(R.drawable.ic_pause_white_24)
            } else if (crewMember.isDone) {
                menu?.getItem(menuItemIndex)?.setIcon(R.drawable.ic_stop_white_24)
            }
        }
    }

    /**
     * findViews must run first because every binder dereferences the view fields. The status label
     * is bound only for quotes, so for other jobs statusView keeps its layout default.
     */
    private fun populateViews() {
        findViews()
        if (getJob() != null && getJob()!!.isQuote) {
            bindStatusLabel()
        }
        bindJobIcon()
        bindDateFields()
        refreshCustomFields()
        bindDescription()
        bindPreWorkSection()
        bindPostWorkSection()
        bindInvoiceSection()
        bindAddFieldButton()
    }

    /**
     * Three outcomes. If the workflow disables auto-invoice, every invoice view is hidden and the
     * switch disabled. If settings are complete, the views are shown and are editable only when
     * the job is not locked for this user and a customer is loaded. Otherwise only the row is
     * hidden.
     */
    private fun bindInvoiceSection() {
        if (!FAWorkflowPermissions.isAutoInvoiceEnabled(getJob())) {
            autoInvoiceRow!!.visibility = View.GONE
            invoiceLabel!!.visibility = View.GONE
            invoiceEdit!!.visibility = View.GONE
            autoInvoiceSwitch!!.visibility = View.GONE
            autoInvoiceSwitch!!.isEnabled = false
            return
        }
        if (FAApplication.isSettingsComplete()) {
            autoInvoiceRow!!.visibility = View.VISIBLE
            invoiceLabel!!.visibility = View.VISIBLE
            invoiceEdit!!.visibility = View.VISIBLE
            autoInvoiceSwitch!!.visibility = View.VISIBLE
            // The locked or customer-less branch clears the switch tag; checkedChangeListener
            // dispatches on that tag, so its auto_invoice branch is not reached.
            if (getJob()!!.isLockedForCurrentUser || customer == null) {
                invoiceEdit!!.isEnabled = false
                autoInvoiceSwitch!!.isEnabled = false
                invoiceEdit!!.setText(if (customer != null) customer!!.email else "")
                autoInvoiceSwitch!!.setTag(null)
            } else {
                invoiceEdit!!.isEnabled = true
                autoInvoiceSwitch!!.isEnabled = true
                invoiceEdit!!.setText(customer!!.email)
                autoInvoiceSwitch!!.isChecked = getJob()!!.isAutoInvoice
                autoInvoiceSwitch!!.tag = "auto_invoice"
            }
            // Listeners are attached only during the first bind, so later rebinds from
            // onDataChanged do not add another EmailValidator watcher to the same EditText.
            if (firstResume) {
                invoiceEdit!!.addTextChangedListener(
                    EmailValidator(
                        invoiceEdit!!
                    ) { email ->
                        saveCustomerEmail(email)
                    })
                autoInvoiceSwitch!!.setOnCheckedChangeListener(checkedChangeListener)
                return
            }
            return
        }
        autoInvoiceRow!!.visibility = View.GONE
    }

    /**
     * The last argument makes the table editable only when the job is not locked for the current
     * user; with no job the table is left untouched.
     */
    private fun refreshCustomFields() {
        if (getJob() != null) {
            customFieldsLayout!!.loadData(
                getJob(),
                null,
                getJob(),
                !getJob()!!.isLockedForCurrentUser
            )
        }
    }

    /**
     * Dispatches on the button's tag. The two terms tags set the matching acceptance flag and save
     * the job. The auto_invoice tag writes the flag through the store by job uuid, and copies the
     * typed email onto the customer only when a customer is loaded and ToolsKt.isEmailValid
     * accepts the text.
     */
    private val checkedChangeListener: CompoundButton.OnCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            val viewTag = buttonView.tag.toString()
            if (viewTag == "presignature") {
                getJob()!!.isPreSignatureTermsAccepted = isChecked
                saveJobData()
            } else if (viewTag == "signature") {
                getJob()!!.isSignatureTermsAccepted = isChecked
                saveJobData()
            } else if (viewTag == "auto_invoice") {
                jobDbStore!!.setAutoInvoice(getJob()!!.uuid, isChecked)
                val email: String = invoiceEdit?.text.toString()
                if (customer != null && ToolsKt.isEmailValid(email)) {
                    customer!!.email = email
                    customerDbStore!!.save(customer)
                }
            }
        }
    }

    /**
     * The watcher is set only for editable jobs. refreshDescriptionText fills the field after the
     * watcher is set, and the watcher compares the text with the stored description, so filling in
     * an unchanged value triggers no save.
     */
    private fun bindDescription() {
        if (!getJob()!!.isLockedForCurrentUser) {
            descriptionEdit!!.setTextWatcher(descriptionWatcher)
        }
        refreshDescriptionText()
    }

    private val descriptionWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        // Runs on each text change. Any text that differs from the stored description replaces it,
        // saves the whole job through saveJobData, and marks the description as changed for the
        // onDestroy analytics event.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (getJob()!!.description == null || getJob()!!.description != s.toString()) {
                getJob()!!.description = s.toString()
                saveJobData()
                setDescriptionChanged(true)
            }
        }
    }

    /**
     * A job locked for the current user gets a disabled button with no listener. Otherwise a tap
     * on a completed job shows cannot_modify_completed; on any other job it logs the event and
     * opens CustomFieldsAvailableActivity with the job as the instance_custom_field extra, under
     * request code 21.
     */
    private fun bindAddFieldButton() {
        if (getJob()!!.isLockedForCurrentUser) {
            actionButton!!.isEnabled = false
            actionButton!!.setOnClickListener(null)
            return
        }
        actionButton!!.isEnabled = true
        actionButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (getJob()!!.isCompleted) {
                    showStringArrayDialog(R.array.cannot_modify_completed, false, 0)
                    return
                }
                AnalyticSingleton.INSTANCE.logJobEvent(
                    Actions.JOB_ADD_ADDITIONAL_FIELD,
                    getJob()!!.jobId
                )
                val fieldsIntent = Intent(activity, CustomFieldsAvailableActivity::class.java)
                fieldsIntent.putExtra("instance_custom_field", getJob())
                startActivityForResult(
                    fieldsIntent,
                    21
                )
                // Runs right after startActivityForResult so the new screen slides in from the
                // bottom.
                requireActivity().overridePendingTransition(
                    R.anim.slide_in_bottom,
                    R.anim.slide_out_bottom
                )
            }
        })
    }

    /**
     * quoteState 0, 1 and 2 map to pending, approved and declined. Any other value leaves the text
     * as it was but still makes the label visible.
     */
    private fun bindStatusLabel() {
        when (getJob()!!.quoteState) {
            0 -> statusView!!.setText(R.string.quote_pending)
            1 -> statusView!!.setText(R.string.quote_approved)
            2 -> statusView!!.setText(R.string.quote_declined)
        }
        statusView!!.visibility = View.VISIBLE
    }

    /**
     * Date and time views get the editable border and click listeners only when the job is neither
     * locked for this user nor completed; bindDates runs in every case.
     */
    private fun bindDateFields() {
        if (!getJob()!!.isLockedForCurrentUser && !getJob()!!.isCompleted) {
            startDateView!!.setBackgroundResource(R.drawable.background_blue_border)
            startTimeView!!.setBackgroundResource(R.drawable.background_blue_border)
            if (!getJob()!!.isLockedForCurrentUser) {
                startDateView!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        try {
                            // The decision runs in this order: no current scheduled slots shows
                            // cannot_modify_no_future_schedule; a started job shows
                            // cannot_modify_started_date; a not-started job with scheduled-date
                            // editing enabled asks for confirmation; any other case shows
                            // cannot_modify_quote_date.
                            if (getJob()!!.getScheduledSlotsCurrent() != null) {
                                if (!getJob()!!.isNotStarted) {
                                    showStringArrayDialog(
                                        R.array.cannot_modify_started_date,
                                        false,
                                        0
                                    )
                                    return
                                } else if (FAWorkflowPermissions.isEditScheduledDtEnabled(getJob())) {
                                    // 98 opens the date picker once confirmed
                                    showStringArrayDialog(
                                        R.array.confirm_modification_next_date,
                                        true,
                                        98
                                    )
                                    return
                                } else {
                                    showStringArrayDialog(
                                        R.array.cannot_modify_quote_date,
                                        false,
                                        0
                                    )
                                    return
                                }
                            }
                            showStringArrayDialog(R.array.cannot_modify_no_future_schedule, false, 0)
                        } catch (e: Exception) {
                            CrashReporting.recordException(e)
                        }
                    }
                })
                // Same checks as the date view. showStringArrayDialog has no case for 99, so its
                // confirmation reaches showDateTimePicker(false) through the final else.
                startTimeView!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        try {
                            if (getJob()!!.getScheduledSlotsCurrent() != null) {
                                if (!getJob()!!.isNotStarted) {
                                    showStringArrayDialog(
                                        R.array.cannot_modify_started_date,
                                        false,
                                        0
                                    )
                                    return
                                } else if (FAWorkflowPermissions.isEditScheduledDtEnabled(getJob())) {
                                    // 99 opens the time picker once confirmed
                                    showStringArrayDialog(
                                        R.array.confirm_modification_next_date,
                                        true,
                                        99
                                    )
                                    return
                                } else {
                                    showStringArrayDialog(
                                        R.array.cannot_modify_quote_date,
                                        false,
                                        0
                                    )
                                    return
                                }
                            }
                            showStringArrayDialog(R.array.cannot_modify_no_future_schedule, false, 0)
                        } catch (exc: Exception) {
                            CrashReporting.recordException(exc)
                        }
                    }
                })
            }
        }
        bindDates()
    }

    /**
     * Returns early when the layout has no post-work container. The signee name is written only
     * when it is not blank, so a blank name leaves the view's earlier text. The action button gets
     * the shared signature listener only when the job is assigned to the current user; otherwise
     * no listener is set here.
     */
    private fun bindPostWorkSection() {
        val settings = FAApplication.getSettings()
        val postWorkSignatureView = rootView!!.findViewById<ViewGroup>(R.id.post_work_signature)
        if (postWorkSignatureView == null) {
            return
        }
        val headingView = postWorkSignatureView!!.findViewById<TextView>(R.id.signature_heading)
        headingView?.setText(R.string.post_work_heading)
        bindPostWorkSignature()
        val postWorkSigneeName = getJob()!!.signeeName
        if (!StringUtils.isBlank(postWorkSigneeName)) {
            val postWorkNameView = postWorkSignatureView!!.findViewById<TextView>(R.id.name)
            postWorkNameView?.setText(postWorkSigneeName)
        }
        val termsSectionView = postWorkSignatureView!!.findViewById<View>(R.id.terms_wrapper)
        if (termsSectionView != null) {
            if (getJob()!!.isSignatureTermsShown) {
                termsSectionView.visibility = View.VISIBLE
                val acceptTermsCheckbox =
                    postWorkSignatureView!!.findViewById<CheckBox>(R.id.accept_terms_checkbox)
                if (acceptTermsCheckbox != null) {
                    acceptTermsCheckbox.isChecked = getJob()!!.isSignatureTermsAccepted
                    // The terms checkbox is enabled and given its listener only while the job's
                    // isDirty flag is false; otherwise it shows the stored value disabled.
                    if (!getJob()!!.isDirty) {
                        acceptTermsCheckbox.setEnabled(true)
                        acceptTermsCheckbox.setOnCheckedChangeListener(object :
                            CompoundButton.OnCheckedChangeListener {
                            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                                // refreshJob runs before the flag is set, so the flag lands on the
                                // job getJob() returns afterwards, and that job is what
                                // saveJobData stores.
                                refreshJob()
                                getJob()!!.isSignatureTermsAccepted = isChecked
                                saveJobData()
                            }
                        })
                    } else {
                        acceptTermsCheckbox.setEnabled(false)
                    }
                }
                val termsContentsView = postWorkSignatureView!!.findViewById<TextView>(R.id.terms)
                if (termsContentsView != null) {
                    termsContentsView.text = getJob()!!.signatureAcceptanceText
                }
            } else {
                termsSectionView.visibility = View.GONE
            }
        }
        // A tap on the saved-signature area marks signatureAwaiting, so an export error from this
        // request will show a toast in onEvent.
        val postWorkSignatureArea = postWorkSignatureView!!.findViewById<View>(R.id.signature_area)
        postWorkSignatureArea?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                signatureAwaiting = true
                startPostWorkSignatureService()
            }
        })
        val signatureActionButton = postWorkSignatureView!!.findViewById<View>(R.id.signature_action)
        val canSignSignature = getJob()!!.isAssignedToCurrentUser()
        if (signatureActionButton != null && canSignSignature) {
            signatureActionButton.setOnClickListener(signatureClickListener)
        } else {
            return
        }
    }

    /**
     * The whole pre-work block depends on settings.isEnableDoubleSignature; when it is off, the
     * container is hidden and nothing inside it is bound. Otherwise it follows bindPostWorkSection
     * field for field, using the pre-work job properties.
     */
    private fun bindPreWorkSection() {
        val settings = FAApplication.getSettings()
        val preWorkSignatureView = rootView!!.findViewById<ViewGroup>(R.id.pre_work_signature)
        if (preWorkSignatureView == null) {
            return
        }
        if (settings.isEnableDoubleSignature) {
            val headingView = preWorkSignatureView!!.findViewById<TextView>(R.id.signature_heading)
            headingView?.setText(R.string.pre_work_heading)
            bindPreWorkSignature()
            val preWorkSigneeName = getJob()!!.preSigneeName
            if (!StringUtils.isBlank(preWorkSigneeName)) {
                val preWorkNameView = preWorkSignatureView!!.findViewById<TextView>(R.id.name)
                preWorkNameView?.setText(preWorkSigneeName)
            }
            val termsSectionView = preWorkSignatureView!!.findViewById<View>(R.id.terms_wrapper)
            if (termsSectionView != null) {
                if (getJob()!!.isPreSignatureTermsShown) {
                    termsSectionView.visibility = View.VISIBLE
                    val acceptTermsCheckbox =
                        preWorkSignatureView!!.findViewById<CheckBox>(R.id.accept_terms_checkbox)
                    if (acceptTermsCheckbox != null) {
                        acceptTermsCheckbox.isChecked = getJob()!!.isPreSignatureTermsAccepted
                        if (!getJob()!!.isDirty) {
                            acceptTermsCheckbox.setEnabled(true)
                            acceptTermsCheckbox.setOnCheckedChangeListener(object :
                                CompoundButton.OnCheckedChangeListener {
                                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                                    refreshJob()
                                    getJob()!!.isPreSignatureTermsAccepted = isChecked
                                    saveJobData()
                                }
                            })
                        } else {
                            acceptTermsCheckbox.setEnabled(false)
                        }
                    }
                    val termsContentsView = preWorkSignatureView!!.findViewById<TextView>(R.id.terms)
                    if (termsContentsView != null) {
                        termsContentsView.text = getJob()!!.preSignatureAcceptanceText
                    }
                } else {
                    termsSectionView.visibility = View.GONE
                }
            }
            val preWorkSignatureArea = preWorkSignatureView!!.findViewById<View>(R.id.signature_area)
            preWorkSignatureArea?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    signatureAwaiting = true
                    startPreWorkSignatureService()
                }
            })
            val signatureActionButton = preWorkSignatureView!!.findViewById<View>(R.id.signature_action)
            val canSignSignature = getJob()!!.isAssignedToCurrentUser()
            if (signatureActionButton != null && canSignSignature) {
                // This tag makes signatureClickListener take its pre-work branch and use request
                // code 8.
                signatureActionButton.tag = "is_presignature"
                signatureActionButton.setOnClickListener(signatureClickListener)
                return
            }
            return
        }
        preWorkSignatureView!!.visibility = View.GONE
    }

    /**
     * Picks icon, label and tint from the first matching state among not started, completed,
     * active and paused, then refreshes the menu icon when a menu and a job are both present.
     */
    private fun bindJobIcon() {
        var iconDrawableId = 0
        var iconTextId = 0
        var iconTint = 0
        if (getJob()!!.isNotStarted) {
            iconDrawableId = R.drawable.ic_stop_filled_24
            iconTextId = R.string.icon_label_job_not_started
            iconTint = R.color.FARed
        } else if (getJob()!!.isCompleted) {
            iconDrawableId = R.drawable.ic_check_black_24
            iconTextId = R.string.icon_label_job_completed
            iconTint = R.color.FAWisteria
        } else if (getJob()!!.isActive) {
            iconDrawableId = R.drawable.ic_play_filled_24
            iconTextId = R.string.icon_label_job_started
            iconTint = R.color.FAGreen
        } else if (getJob()!!.isPaused) {
            iconDrawableId = R.drawable.ic_pause_black_24
            iconTextId = R.string.icon_label_job_paused
            iconTint = R.color.FAOrange
        }
        // The color is looked up by resource id, so iconTint must hold a valid color resource by
        // this point.
        iconView!!.setColorFilter(resources.getColor(iconTint))
        iconView!!.setImageDrawable(
            ContextCompat.getDrawable(
                requireActivity(),
                iconDrawableId
            )
        )
        iconLabelView!!.text = getString(iconTextId)
        if (menu != null && getJob() != null) {
            updateMenuIcon()
        }
    }

    /**
     * Each lookup except the row uses a non-null cast, so every one of these ids must exist in
     * fragment_job_details with the matching view type, or the cast throws.
     */
    private fun findViews() {
        statusView = rootView!!.findViewById<View>(R.id.status_label) as TextView
        iconView = rootView!!.findViewById<View>(R.id.icon_view) as ImageView
        iconLabelView = rootView!!.findViewById<View>(R.id.icon_label) as TextView
        startDateView = rootView!!.findViewById<View>(R.id.start_date_value) as TextView
        startTimeView = rootView!!.findViewById<View>(R.id.start_time_value) as TextView
        dueDateView = rootView!!.findViewById<View>(R.id.due_date_value) as TextView
        completedDateView = rootView!!.findViewById<View>(R.id.completed_date_value) as TextView
        descriptionEdit = rootView!!.findViewById<View>(R.id.description_edit) as RowEditText
        customFieldsLayout = rootView!!.findViewById<View>(R.id.custom_fields_layout) as CustomFieldsTableLayout
        autoInvoiceRow = rootView!!.findViewById(R.id.auto_invoice_row)
        autoInvoiceSwitch = rootView!!.findViewById<View>(R.id.auto_invoice_switch) as SwitchCompat
        invoiceLabel = rootView!!.findViewById<View>(R.id.invoice_label) as TextView
        invoiceEdit = rootView!!.findViewById<View>(R.id.invoice_edit) as EditText
        actionButton = rootView!!.findViewById<View>(R.id.action_button) as FloatingActionButton
    }

    /**
     * The string array holds the title at [0], the message at [1], an optional negative label at
     * [2] and an optional positive label at [3]. The positive button always appears;
     * isPositiveVisible only decides whether it gets an action. Codes 36 and 40 call the host's
     * bottom-sheet listener and add a negative button, 98 opens the date picker, and any other
     * code opens the time picker. For example, (cannot_complete_job, false, 0) gives a single OK
     * button that just dismisses.
     */
    private fun showStringArrayDialog(stringsId: Int, isPositiveVisible: Boolean, actionCode: Int) {
        val res = requireActivity().resources
        val msg = res.getStringArray(stringsId)
        val dialogBuilder = AlertDialog.Builder(requireActivity())
        dialogBuilder.setTitle(msg[0])
        dialogBuilder.setMessage(msg[1])
        dialogBuilder.setPositiveButton(
            (if (msg.size > 3) msg[3] else getString(R.string.label_ok)),
            if (!isPositiveVisible) null else object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    if (actionCode == 36 && activity is ModalBottomSheet.IModalBottomSheetListener) {
                        (activity as ModalBottomSheet.IModalBottomSheetListener).onViewJob()
                    } else if (actionCode == 40 && activity is ModalBottomSheet.IModalBottomSheetListener) {
                        (activity as ModalBottomSheet.IModalBottomSheetListener).onOpenJob()
                    } else if (actionCode == 98) {
                        showDateTimePicker(true)
                    } else {
                        showDateTimePicker(false)
                    }
                }
            })
        if (actionCode == 36 || actionCode == 40) {
            dialogBuilder.setNegativeButton(
                if (msg.size > 2) msg[2] else getString(R.string.label_cancel),
                null
            )
        }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Hides both the saved area and the action, the action as INVISIBLE so the layout keeps its
     * place, and shows the spinner until doJobRefresh hides it.
     */
    private fun showPostWorkProgress() {
        val postWorkSignatureView = rootView!!.findViewById<ViewGroup>(R.id.post_work_signature)
        val savedSignatureView = postWorkSignatureView!!.findViewById<View>(R.id.signature_area)
        val takeSignatureView = postWorkSignatureView!!.findViewById<View>(R.id.signature_action)
        val pendingSignatureProgressView = postWorkSignatureView!!.findViewById<View>(R.id.progress)
        savedSignatureView.visibility = View.GONE
        takeSignatureView.visibility = View.INVISIBLE
        pendingSignatureProgressView.visibility = View.VISIBLE
    }

    private fun showPreWorkProgress() {
        val preWorkSignatureView = rootView!!.findViewById<ViewGroup>(R.id.pre_work_signature)
        val savedSignatureView = preWorkSignatureView!!.findViewById<View>(R.id.signature_area)
        val takeSignatureView = preWorkSignatureView!!.findViewById<View>(R.id.signature_action)
        val pendingSignatureProgressView = preWorkSignatureView!!.findViewById<View>(R.id.progress)
        savedSignatureView.visibility = View.GONE
        takeSignatureView.visibility = View.INVISIBLE
        pendingSignatureProgressView.visibility = View.VISIBLE
    }

    /**
     * Looks the user up by userUuidOrMobile; the result may be null when the user has no crew
     * entry on the job.
     */
    private fun reloadCrewMember() {
        val settings = FAApplication.getSettings()
        crewMember = getJob()!!.getCrewMember(settings.userUuidOrMobile)
    }

    private fun saveCustomerEmail(email: String) {
        // Saves only when the value differs from the customer's current email.
        if ((if (customer != null) customer!!.email else null) != email) {
            customer?.email = email
            customerDbStore!!.save(customer)
        }
    }

    /**
     * The field is enabled only when the job is not locked for this user and is not dirty:
     * unlocked and clean is enabled, unlocked and dirty is disabled, and locked is disabled either
     * way.
     */
    private fun refreshDescriptionText() {
        descriptionEdit!!.isEnabled = if (!getJob()!!.isLockedForCurrentUser) !getJob()!!.isDirty else false
        descriptionEdit!!.setText(getJob()!!.description)
    }

    /**
     * firstSlotTime is in epoch seconds; a value of 0 or less shows label_no_scheduled and hides
     * the time view, which is the GONE state applyPickedDateTime checks. An exception in the start
     * block is only reported, so the due and completed fields are still filled.
     */
    private fun bindDates() {
        try {
            if (getJob()!!.firstSlotTime > 0) {
                val start = DateUtils.toLocal(DateUtils.fromEpochSeconds(getJob()!!.firstSlotTime))
                startDateView!!.text =
                    DateUtils.formatDateTimeOrder(activity, start, DateUtils.DateTimeOrder.DATE)
                startTimeView!!.visibility = View.VISIBLE
                startTimeView!!.text =
                    DateUtils.formatDateTimeOrder(activity, start, DateUtils.DateTimeOrder.TIME)
            } else {
                startDateView!!.text = requireActivity().getString(R.string.label_no_scheduled)
                startTimeView!!.visibility = View.GONE
            }
        } catch (e: Exception) {
            CrashReporting.recordException(e)
        }
        // The due-date view is filled from startedDate, shown in the device's default time zone.
        if (getJob()!!.startedDate != null) {
            val dueDate = DateUtils.toLocal(getJob()!!.startedDate)
            dueDateView!!.text = DateUtils.formatDateTimeInZone(
                activity,
                dueDate,
                TimeZone.getDefault(),
                DateUtils.DateTimeOrder.DATE_TIME
            )
        } else {
            dueDateView!!.text = requireActivity().getString(R.string.no_due_date)
        }
        // A completed date is shown only when the job is completed and has one; any other case
        // shows no_completed_date.
        if (getJob()!!.isCompleted && getJob()!!.completedDate != null) {
            val completedDate = DateUtils.toLocal(getJob()!!.completedDate)
            completedDateView!!.text = DateUtils.formatDateTimeInZone(
                activity,
                completedDate,
                TimeZone.getDefault(),
                DateUtils.DateTimeOrder.DATE_TIME
            )
            return
        }
        completedDateView!!.text = requireActivity().getString(R.string.no_completed_date)
    }

    /**
     * The cast requires the host to be a JobDetailsActivity.
     */
    private fun refreshActivityState() {
        (getActivity() as JobDetailsActivity).updateActionBarTitles()
    }

    /**
     * If the job is gone the host activity finishes. Otherwise the views are rebound like
     * populateViews, but without findViews, and with bindDates instead of bindDateFields, so the
     * date click listeners are not set again. A dirty job also makes the host rebuild its options
     * menu. Called from later resumes and from setJob.
     */
    override fun onDataChanged() {
        if (getJob() == null) {
            activity?.finish()
            return
        }
        getJob()?.let { dataChangedJob ->
            reloadCrewMember()
            if (dataChangedJob.isQuote) {
                bindStatusLabel()
            }
            refreshActivityState()
            bindJobIcon()
            bindDates()
            refreshDescriptionText()
            bindPreWorkSection()
            bindPostWorkSection()
            bindInvoiceSection()
            bindAddFieldButton()
            refreshCustomFields()
            if (dataChangedJob.isDirty) {
                activity?.invalidateOptionsMenu()
            }
        }
    }

    /**
     * The base time is effectiveScheduledTime when DateUtils can parse it, and the current time in
     * seconds otherwise. The Calendar is moved forward by the default zone's offset at the current
     * instant; for example, UTC+2 adds 7,200,000 ms. The unshifted milliseconds are kept as the
     * original time for the delta in applyPickedDateTime.
     */
    fun showDateTimePicker(isDateMode: Boolean) {
        val mDateTime = DateUtils.fromEpochSeconds(
            if (DateUtils.fromEpochSeconds(getJob()!!.effectiveScheduledTime) != null)
                getJob()!!.effectiveScheduledTime
            else
                Date().time / 1000
        )
        if (mDateTime != null) {
            val mZonedOriginalDate = mDateTime.getMilliseconds(TimeZone.getDefault())
            val mZone = TimeZone.getDefault()
            val theDate: Date = Date(mDateTime.getMilliseconds(mZone))
            val mCal = Calendar.getInstance()
            mCal.setTime(theDate)
            mCal.add(Calendar.MILLISECOND, mZone.getOffset(Date().time))
            if (isDateMode) {
                DatePickerDialog(
                    requireContext(), R.style.DateTimePickerDialogTheme,
                    object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(
                            view: DatePicker,
                            year: Int,
                            monthOfYear: Int,
                            dayOfMonth: Int
                        ) {
                            // Kotlin turns this indexed assignment into Calendar.set(year, month,
                            // day), which keeps the hour, minute and second already in mCal.
                            mCal[year, monthOfYear] = dayOfMonth
                            applyPickedDateTime(mCal, mZonedOriginalDate)
                        }
                    },
                    mCal[Calendar.YEAR],
                    mCal[Calendar.MONTH],
                    mCal[Calendar.DAY_OF_MONTH]
                ).show()
            } else {
                TimePickerDialog(
                    context, R.style.DateTimePickerDialogTheme,
                    object : TimePickerDialog.OnTimeSetListener {
                        override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                            // Only hour and minute change; the date and seconds from the initial
                            // value stay.
                            mCal[Calendar.HOUR_OF_DAY] = hourOfDay
                            mCal[Calendar.MINUTE] = minute
                            applyPickedDateTime(mCal, mZonedOriginalDate)
                        }
                    }, mCal[Calendar.HOUR_OF_DAY],
                    mCal[Calendar.MINUTE], DateFormat.is24HourFormat(context)
                ).show()
            }
        }
    }

    fun setDescriptionChanged(changed: Boolean) {
        descriptionChanged = changed
    }

    // Request codes: 21 custom fields, 8 pre-work signature, 9 post-work signature.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == 21) {
            // A missing UUID list ends handling with no change.
            val uuidList = intent!!.getStringArrayListExtra("custom_field_declaration_uuids")
                ?: return
            applyCustomFieldUuids(uuidList)
            return
        }
        // Pre-work signature returned. A paused job gets nothing. With clock-in/clock-out enabled,
        // a clocked-in user is asked to confirm completion (code 36, whose positive button calls
        // onViewJob), and a user who is not clocked in gets the host's complete_not_clocked_in
        // dialog with code 105. With it disabled, the confirmation is shown directly.
        if (requestCode == 8) {
            try {
                if (!getJob()!!.isPaused) {
                    val storeCico: CicoDbStore = FaDataStores.getInstance().timeEntryStore
                    val settings = FAApplication.getSettings()
                    if (settings.isCicoEnabled) {
                        if (storeCico.isClockedIn) {
                            showStringArrayDialog(
                                R.array.confirm_complete_job,
                                true,
                                36
                            )
                        } else {
                            (getActivity() as JobDetailsActivity).showMessageDialog(
                                R.array.complete_not_clocked_in,
                                true,
                                105
                            )
                        }
                    } else {
                        showStringArrayDialog(
                            R.array.confirm_complete_job,
                            true,
                            36
                        )
                    }
                }
            } catch (e: Exception) {
                CrashReporting.recordKey("Timestamp", System.currentTimeMillis().toString())
                CrashReporting.recordException(e)
                Toast.makeText(activity, R.string.error_missing_completed_state, Toast.LENGTH_SHORT)
                    .show()
            }
        } else if (requestCode == 9) {
            try {
                // Post-work signature returned. A modifiable job with no active accomplished
                // entries gets the notes prompt (code 40, whose positive button calls onOpenJob);
                // any other job shows the host's cannot-complete message when the host is one of
                // the two known base activity types.
                if (getJob()!!.canBeModified() && getJob()!!.activeAccomplished.size == 0) {
                    showStringArrayDialog(
                        R.array.open_works_accomplished_notes,
                        true,
                        40
                    )
                    return
                }
                if (activity is FAJobBaseActivity) {
                    (activity as FAJobBaseActivity).showCannotCompleteMessage()
                } else if (activity is JobBaseActivity) {
                    (activity as JobBaseActivity).showCannotCompleteMessage()
                }
            } catch (e2: Exception) {
                CrashReporting.recordKey("Timestamp", System.currentTimeMillis().toString())
                CrashReporting.recordException(e2)
                Toast.makeText(activity, R.string.error_missing_completed_state, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Without a job the host finishes at once. The customer comes from the parcelable customer
     * argument, or else from the store by customer_uuid when that argument is not blank; it stays
     * null when neither is available.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getJob() == null) {
            activity?.finish()
            return
        }
        val args = arguments
        if (args != null) {
            customer = args.getParcelable("customer")
            if (customer == null) {
                val customerUuid = args.getString("customer_uuid")
                if (!StringUtils.isBlank(customerUuid)) {
                    customer = FaDataStores.getInstance().customerStore.get(customerUuid)
                }
            }
        }
        crewMember = getJob()?.getCrewMember(FAApplication.getSettings().userUuidOrMobile)
        setHasOptionsMenu(true)
        descriptionChanged = false
    }

    /**
     * The layout is inflated even without a job, but it is populated only when getJob() returns
     * one.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_job_details, container, false)
        if (getJob() != null) {
            populateViews()
        }
        return rootView
    }

    /**
     * The analytics event may carry a null job id if the job is gone. EventBus unregistration
     * happens only here, while registration happens in onResume, so events keep arriving while the
     * fragment is paused or stopped.
     */
    override fun onDestroy() {
        if (descriptionChanged) {
            AnalyticSingleton.INSTANCE.logJobEvent(
                Actions.JOB_DESCRIPTION_MODIFIED,
                getJob()?.jobId
            )
        }
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The payload must be a Bundle whose jobUuid matches the current job; any other message is
     * ignored. A missing signatureType reads as -1, which makes doJobRefresh only reload the job.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(message: SyncService.SyncMessage) {
        val tmpBundle = message.payload
        if (tmpBundle is Bundle) {
            val b: Bundle = tmpBundle
            val jobUuid = b.getString("jobUuid")
            val type = b.getInt("signatureType", -1)
            if (getJob()!!.uuid != jobUuid) {
                return
            }
            when (message.event) {
                FAConstants.SYNC_EVENT.SIGNATURE_SUCCESS -> {
                    signatureAwaiting = false
                    if (this.activity != null) {
                        requireActivity().runOnUiThread { doJobRefresh(type) }
                    }
                }
                // The toast appears only for a fetch the user started by tapping; both events then
                // clear the flag and rebind on the UI thread while an activity is attached.
                FAConstants.SYNC_EVENT.SIGNATURE_ERROR -> {
                    if (signatureAwaiting && activity != null) {
                        requireActivity().runOnUiThread {
                            Toast.makeText(
                                context,
                                R.string.webservice_error_signature_export,
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                    }
                    signatureAwaiting = false
                    if (this.activity != null) {
                        requireActivity().runOnUiThread { doJobRefresh(type) }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Type 0 rebinds the pre-work block and 1 the post-work block, each after hiding its spinner;
     * any other value only reloads the job and leaves the spinners showing.
     */
    private fun doJobRefresh(type: Int) {
        refreshJob()
        if (type == 0) {
            hidePreWorkProgress()
            bindPreWorkSignature()
        } else if (type == 1) {
            hidePostWorkProgress()
            bindPostWorkSignature()
        }
    }

    /**
     * Registers once, reloads the job, and goes back if the job is gone. The first resume skips
     * onDataChanged because onCreateView has just bound the views. For each signature that has a
     * URL but a blank base64, a fetch starts; signatureAwaiting is not set, so a failed fetch
     * shows no toast.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        refreshJob()
        if (getJob() == null) {
            requireActivity().onBackPressed()
            return
        }
        if (customFieldsLayout != null) {
            customFieldsLayout!!.setLinksEnabled(true)
            refreshCustomFields()
        }
        reloadCrewMember()
        if (firstResume) {
            firstResume = false
        } else {
            onDataChanged()
        }
        if (StringUtils.isBlank(getJob()!!.preSignatureBase64) && !StringUtils.isBlank(getJob()!!.preSignatureUrl)) {
            startPreWorkSignatureService()
        }
        if (StringUtils.isBlank(getJob()!!.signatureBase64) && !StringUtils.isBlank(getJob()!!.signatureUrl)) {
            startPostWorkSignatureService()
        }
    }

    /**
     * The job parameter is used only for the custom-field table's sources; every other binder
     * reads getJob() after refreshJob.
     */
    fun setJob(job: Job?) {
        refreshJob()
        if (customFieldsLayout != null) {
            customFieldsLayout!!.setSources(job, null, job)
        }
        onDataChanged()
    }

    fun clearCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object
}
