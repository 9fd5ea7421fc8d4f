/*
 * Shows one timesheet record for a job as a card. The record is either the whole job's times or
 * one crew member's times. setCrewTimes or setJobTimes stores the record and the job, then calls
 * refresh, which binds the header of minute totals, rebuilds the collapsible list of action rows,
 * and rebuilds the chargeable-hours section of labor lines. Taps on time and date fields are
 * passed out through the listener. Labor line edits (duration, rate, add, delete) change the
 * CrewTimes record or the Job and then call updateChargeableHours to redraw. addedLaborLineUuid
 * carries a newly added line's id across that redraw, so the listener is told once its row exists.
 */
package com.ixsatra.app.jobs

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.text.Spanned
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.ixsatra.app.FAApplication
import com.ixsatra.app.data.models.Job
import com.ixsatra.app.jobs.JobTimesData.CrewTimes
import com.ixsatra.app.jobs.JobTimesData.JobTimes
import com.ixsatra.app.timesheets.TimeSheetsSettings
import com.ixsatra.app.ui.IUIConfirmationResponse
import com.ixsatra.app.ui.IUIInteractionProvider
import com.ixsatra.app.ui.dialogs.DurationDialog
import com.ixsatra.app.utils.CrashReporting
import com.ixsatra.app.utils.DateUtils
import com.ixsatra.app.utils.JobUtils
import com.ixsatra.app.utils.LaborLine
import com.ixsatra.app.utils.LaborRate
import com.ixsatra.app.utils.LogentriesUtils
import com.ixsatra.app.utils.ModelUtils
import com.ixsatra.app.utils.TimesheetRecord
import com.ixsatra.app.utils.UIUtils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixsatra.app.R

/**
 * Renders a job timesheet card with actions, and labor lines, and labor rates
 */
class JobTimesCard : LinearLayout {
    /**
     * Id of the labor line just added. updateChargeableHours reports that line's row through
     * onRowBound once, then clears this back to null.
     */
    var addedLaborLineUuid: String? = null
    /**
     * May stay null, for example with the XML constructor. While it is null, refresh draws nothing
     * and saveLaborLine refuses to save.
     */
    var job: Job? = null
    lateinit var actionsContainer: ViewGroup
    lateinit var actionsList: LinearLayout
    lateinit var toggleActions: ImageView
    lateinit var chargeableHoursList: LinearLayout
    var uiInteractionProvider: IUIInteractionProvider? = null
    var listener: JobTimesCardListener? = null
    /**
     * The runtime type of this record, CrewTimes or JobTimes, decides which sections appear and
     * whether anything can be edited.
     */
    var timesRecord: JobTimesData.TimesRecord? = null

    /**
     * onActionsShown fires only when the user opens the actions panel with the toggle.
     * onTimeClicked and onDateClicked get the position of the tapped action row. onRowBound gets
     * the row view of a newly added labor line after it is laid out.
     */
    interface JobTimesCardListener {
        fun onActionsShown(card: View)
        fun onTimeClicked(crewTimes: JobTimesData.CrewTimes, index: Int)
        fun onDateClicked(crewTimes: JobTimesData.CrewTimes, index: Int)
        fun onRowBound(view: View)
    }


    /**
     * Asks for confirmation before removing a line. If uiInteractionProvider is null, the tap does
     * nothing.
     */
    private class DeleteLaborLineClickListener(private val card: JobTimesCard,
                                               private val line: LaborLine) : View.OnClickListener {
        override fun onClick(view: View) {
            card.uiInteractionProvider?.requestConfirmation(R.string.delete_labor_line_confirmation,
                DeleteConfirmationResponse()
            )

        }

        /**
         * Declared inner so it can reach the outer listener's card and line. Only the choice with
         * index 0 removes the line.
         */
        inner class DeleteConfirmationResponse : IUIConfirmationResponse {
            override fun onConfirmed(which: Int) {
                if (which == 0) {
                    card.removeLaborLine(line)
                }
            }
        }
    }

    /**
     * The job is set before inflating, but timesRecord is still null, so nothing is rendered until
     * setCrewTimes or setJobTimes runs.
     */
    constructor(context: Context, job: Job?) : super(context) {
        this.job = job
        initViews(context)
    }

    /**
     * Used for XML inflation. Both job and timesRecord start as null.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context)
    }

    /**
     * Removes the line from the crew record only, then redraws the chargeable-hours list. Nothing
     * is written through ModelUtils here.
     */
    private fun removeLaborLine(line: LaborLine) {
        if (!isCrewTimes) {
            return
        }
        (timesRecord as? JobTimesData.CrewTimes)?.removeLaborLine(line)
        updateChargeableHours()
    }

    /**
     * Copies each field into the line's existing laborRate object instead of replacing that
     * object. The caller is the one that saves.
     */
    fun applyLaborRate(laborLine: LaborLine,
                       laborRate: LaborRate) {
        laborLine.laborRate.name = laborRate.name
        laborLine.laborRate.rate = laborRate.rate
        laborLine.laborRate.setTaxable(laborRate.isTaxable)
        laborLine.laborRate.uuid = laborRate.uuid
    }

    /**
     * Clears inputType and keyListener so the fields cannot be typed into; a tap only reports the
     * row index to the listener. The cast to CrewTimes throws for other records, so this is only
     * called when isCrewTimes is true.
     */
    private fun bindEditListeners(actionRow: View, actionIndex: Int, taskItem: TimesheetRecord) {
        val crewTimes = timesRecord as JobTimesData.CrewTimes
        val timeField: TextInputEditText? = actionRow.findViewById(R.id.action_editable_time)
        timeField?.inputType = InputType.TYPE_NULL
        timeField?.keyListener = null
        timeField?.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                listener?.onTimeClicked(crewTimes, actionIndex)
            }
        })
        val dateField: TextInputEditText? = actionRow.findViewById(R.id.action_editable_date)
        dateField?.inputType = InputType.TYPE_NULL
        dateField?.keyListener = null
        dateField?.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                listener?.onDateClicked(crewTimes, actionIndex)
            }
        })
    }

    /**
     * The dialog opens with the line's current minutes. The chosen value is stored on the line
     * before saveLaborLine writes it into the job and redraws.
     */
    fun editDuration(laborLine: LaborLine) {
        val durationDialog = DurationDialog(context, laborLine.minutes)
        durationDialog.setOnDurationSetListener(object : DurationDialog.OnDurationSetListener {
            override fun onDurationSet(minutes: Long) {
                laborLine.minutes = minutes
                saveLaborLine(laborLine)
            }
        })
        durationDialog.show()
    }

    fun hideActions() {
        actionsContainer.visibility = GONE
        toggleActions.setImageResource(R.drawable.icon_more)
    }

    /**
     * Linear search by uuid over the labor rates. For example, with rates [A, B, C] and a line
     * whose rate uuid matches B, the result is 1. When no uuid matches, the result is -1.
     */
    fun indexOfRate(laborRates: List<LaborRate>, laborLine: LaborLine): Int {
        var pos = 0
        for (laborRate in laborRates) {
            if (laborLine.laborRate.uuid == laborRate.uuid) {
                return pos
            }
            pos++
        }
        return -1
    }

    /**
     * Inflates R.layout.timesheet into this view and fills the lateinit references. Both
     * constructors call this, so the references exist before any other method runs.
     */
    fun initViews(context: Context) {
        inflate(context, R.layout.timesheet, this)
        actionsList = findViewById(R.id.actions)
        actionsContainer = findViewById(R.id.actions_container)
        chargeableHoursList = findViewById(R.id.chargeable_hours)
        toggleActions = findViewById(R.id.toggle_actions)
        toggleActions.setOnClickListener { toggleActionsPanel() }
    }

    val isCrewTimes: Boolean
        get() = timesRecord is CrewTimes

    val isJobTimes: Boolean
        get() = timesRecord is JobTimes

    /**
     * Job-level rows are never editable. Crew rows ask CrewTimes.canEditAction with the row's
     * position.
     */
    private fun isRowEditable(index: Int): Boolean {
        return if (isJobTimes) {
            false
        } else (timesRecord as CrewTimes).canEditAction(index)
    }

    fun setCrewTimes(crewTimes: JobTimesData.CrewTimes,
                     job: Job) {
        timesRecord = crewTimes
        this.job = job
        refresh()
    }

    fun setJobTimes(jobTimes: JobTimesData.JobTimes,
                    job: Job) {
        timesRecord = jobTimes
        this.job = job
        refresh()
    }

    /**
     * Does nothing until both the record and the job are set. The header is bound first, then the
     * action rows, then the chargeable-hours section.
     */
    fun refresh() {
        if (timesRecord == null || job == null) {
            return
        }
        bindHeader()
        renderActions()
        updateChargeableHours()
    }

    /**
     * Rebuilds every row from scratch. Editable rows show the two input layouts and hide the plain
     * time and date views; read-only rows do the reverse.
     */
    @SuppressLint("CutPasteId")
    fun renderActions() {
        actionsList.removeAllViews()
        // With no actions list, this returns after clearing the rows and leaves no_times as it
        // was.
        val actions = timesRecord?.actions ?: return

        var index = 0
        // index follows the position in actions, which is what isRowEditable and the listener
        // callbacks receive.
        for (times in actions) {
            val actionRow = LayoutInflater.from(context)
                .inflate(R.layout.timesheet_item, null)
            val titleView = actionRow.findViewById<TextView>(R.id.action_title)
            titleView.text = if (isJobTimes) times.stateLabel else times.stateTitle
            if (isRowEditable(index)) {
                val timeInput = actionRow.findViewById<TextView>(R.id.action_editable_time)
                timeInput.text = DateUtils.formatLocalTime(context, times.time)
                val dateInput = actionRow.findViewById<TextView>(R.id.action_editable_date)
                dateInput.text = DateUtils.formatDateOf(context, times.time)
                val timeEditLayout = actionRow.findViewById<TextInputLayout>(R.id.timeEditLayout)
                timeEditLayout?.visibility = VISIBLE
                val dateEditLayout = actionRow.findViewById<TextInputLayout>(R.id.dateEditLayout)
                dateEditLayout?.visibility = VISIBLE
                val timeView = actionRow.findViewById<TextView>(R.id.action_time)
                if (timeView != null) {
                    timeView.visibility = GONE
                }
                val dateView = actionRow.findViewById<TextView>(R.id.action_date)
                if (dateView != null) {
                    dateView.visibility = GONE
                }
            } else {
                val timeView = actionRow.findViewById<TextView>(R.id.action_time)
                timeView.text = DateUtils.formatLocalTime(context, times.time)
                timeView.visibility = VISIBLE
                val dateView = actionRow.findViewById<TextView>(R.id.action_date)
                dateView.text = DateUtils.formatDateOf(context, times.time)
                dateView.visibility = VISIBLE
                val timeEditLayout = actionRow.findViewById<TextInputLayout>(R.id.timeEditLayout)
                timeEditLayout?.visibility = GONE
                val dateEditLayout = actionRow.findViewById<TextInputLayout>(R.id.dateEditLayout)
                dateEditLayout?.visibility = GONE
            }
            actionsList.addView(actionRow)
            // Edit listeners are bound on every crew row. On read-only rows the edit fields are
            // GONE, so they cannot be tapped.
            if (isCrewTimes) {
                bindEditListeners(actionRow, index, times)
            }
            index++
        }
        // The no_times label is visible only when the actions list is empty.
        val noTimes = findViewById<TextView>(R.id.no_times)
        noTimes.visibility = UIUtils.toVisibility(actions.isEmpty())
    }


    /**
     * Only a call with force set to true, which comes from the toggle, notifies the listener. A
     * plain showActions() call stays silent.
     */
    fun showActions(force: Boolean = false) {
        actionsContainer.visibility = VISIBLE
        toggleActions.setImageResource(R.drawable.icon_less)
        if (force) {
            listener?.onActionsShown(this)
        }
    }


    private fun toggleActionsPanel() {
        if (actionsContainer.visibility == VISIBLE) {
            hideActions()
        } else {
            showActions(true)
        }
    }

    /**
     * Hides the whole section for job records or when labor rates are disabled. If the crew
     * member's user has no labor rates, the method returns after showing the section and emptying
     * its list.
     */
    private fun updateChargeableHours() {
        if (timesRecord !is CrewTimes || timesRecord == null) {
            findViewById<View>(R.id.chargeable_hours_container).visibility = GONE
            return
        }
        if (!(timesRecord as CrewTimes).isLaborRatesEnabled) {
            findViewById<View>(R.id.chargeable_hours_container).visibility = GONE
            return
        }


        findViewById<View>(R.id.chargeable_hours_container).visibility = VISIBLE
        chargeableHoursList.removeAllViews()
        val crewTimes = timesRecord as? CrewTimes ?: return
        val laborRates = crewTimes.crewMember.user?.laborRates ?: return
        val laborRateNames = crewTimes.laborRateNames
        val laborLines = crewTimes.laborLines
        // With no labor lines, an editable record shows the info hint, and a read-only one hides
        // the section entirely.
        if (laborLines.isNullOrEmpty()) {
            if (crewTimes.canEdit()) {
                val chargeableHoursInfo = findViewById<View>(R.id.chargeable_hours_info)
                chargeableHoursInfo.visibility = VISIBLE
            } else {
                findViewById<View>(R.id.chargeable_hours_container).visibility = GONE
            }
        } else {
            findViewById<View>(R.id.chargeable_hours_info).visibility = GONE
        }
        // The add button is shown and wired only when the crew record can be edited.
        val addLine = findViewById<ImageButton>(R.id.btnAddLine)
        if (crewTimes.canEdit()) {
            addLine.visibility = VISIBLE
            addLine.setOnClickListener(object : OnClickListener {
                override fun onClick(view: View) {
                    addNewLaborLine()
                }
            })
        } else {
            addLine.visibility = GONE
        }

        // Editable records get a row with a duration field, a rate dropdown and a delete button.
        // Read-only records get the disabled layout with plain text.
        for (line in laborLines ?: emptyList()) {
            val rateItemRow: View
            if (crewTimes.canEdit()) {
                rateItemRow = LayoutInflater.from(context).inflate(R.layout.chargeable_hours_row, null)
                val hourlyRate = rateItemRow.findViewById<TextInputEditText>(R.id.hourlyRate)
                hourlyRate?.setText(DateUtils.formatMinutes(line.minutes))

                hourlyRate?.setOnClickListener(object : OnClickListener {
                    override fun onClick(view: View) {
                        editDuration(line)
                    }
                })

                // The dropdown lists laborRateNames, while selection and clicks index into
                // laborRates, so positions in the two lists are treated as matching.
                val rateArrayAdapter = ArrayAdapter(
                    context,
                    R.layout.support_simple_spinner_dropdown_item,
                    laborRateNames
                )
                val customerTaxRates =
                    rateItemRow.findViewById<AutoCompleteTextView>(R.id.customerTaxRates)
                customerTaxRates.setAdapter(rateArrayAdapter)
                customerTaxRates.setText(line.laborRate.name, false)
                val taxRateIndex = indexOfRate(laborRates, line)
                // The list selection is set only when the rate is among the offered names
                if (taxRateIndex >= 0 && taxRateIndex < laborRateNames.size) {
                // An IndexOutOfBoundsException here is reported to crash reporting and the log
                // service, and the row is still built.
                try {
                    customerTaxRates.setListSelection(taxRateIndex)
                } catch (e: IndexOutOfBoundsException) {
                    val message = StringBuilder("EN-762: Error on Chargeable Hours")
                        .append("\nException: IndexOutOfBoundsException")
                        .append("\ntaxRate Index: ${taxRateIndex}")
                        .append("\nLabour line name: ${line.laborRate?.name}")
                        .toString()

                    CrashReporting.logException(e)
                    LogentriesUtils.logMessage(message)
                }
                }
                customerTaxRates.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        parent: AdapterView<*>?,
                        view: View?,
                        pos: Int,
                        id: Long
                    ) {
                        // pos is the position picked in the names dropdown and is used directly as
                        // an index into laborRates.
                        val laborRate = laborRates[pos]
                        if (laborRate != null) {
                            applyLaborRate(line, laborRate)
                            saveLaborLine(line)
                        }
                    }

                })
                val deleteLaborLine =
                    rateItemRow.findViewById<ImageButton>(R.id.deleteLaborLine)
                deleteLaborLine.setOnClickListener(DeleteLaborLineClickListener(this,
                    line))
            } else {
                rateItemRow =
                    LayoutInflater.from(context).inflate(R.layout.chargeable_hours_row_disabled, null)
                val hourlyRate = rateItemRow.findViewById<TextView>(R.id.hourlyRate)
                hourlyRate?.text = DateUtils.formatMinutes(line.minutes)

                val customerTaxRates =
                    rateItemRow.findViewById<TextView>(R.id.customerTaxRates)
                customerTaxRates.text = line.laborRate.name
            }
            chargeableHoursList.addView(rateItemRow)
            // post delays the callback until after the row is laid out. Clearing the id means the
            // callback fires only once per added line.
            if (addedLaborLineUuid != null && addedLaborLineUuid == line.uuid) {
                post {
                    listener?.onRowBound(rateItemRow)
                }
                addedLaborLineUuid = null
            }
        }
    }

    /**
     * addLaborLine returns the new line's uuid, or null when nothing was added; in that case
     * nothing is redrawn.
     */
    fun addNewLaborLine() {
        if (!isCrewTimes) {
            return
        }
        val uuid = (timesRecord as? JobTimesData.CrewTimes)?.addLaborLine(uiInteractionProvider)
        if (uuid != null) {
            addedLaborLineUuid = uuid
            updateChargeableHours()
        }
    }

    /**
     * Refuses, and shows a message if a provider exists, when the job is missing or completed.
     * Otherwise it updates the line in the job, saves the job model, and redraws the section.
     */
    fun saveLaborLine(laborLine: LaborLine) {
        if ((job == null) || job!!.isCompleted) {
            if (uiInteractionProvider != null) {
                uiInteractionProvider!!.showMessage(R.string.cannot_edit_labor_line_on_completed_jobs)
            }
            return
        }
        if (job != null) {
            job!!.updateLaborLine(laborLine)

            ModelUtils.saveModel(job!!)
            updateChargeableHours()
        }
    }

    /**
     * Fills the worked and travelled minutes always, and the charged minutes only when labor rates
     * are enabled. It then binds either the job status or the crew member's status.
     */
    fun bindHeader() {
        val record = timesRecord ?: return

        val minutesWorkedDuration = findViewById<TextView>(R.id.minutesWorked)
        if (minutesWorkedDuration != null) {
            minutesWorkedDuration.text = DateUtils.formatMinutes(record.minutesWorked)
        }
        val tvMinutesCharged = findViewById<TextView>(R.id.minutesCharged)
        if (timesRecord?.isLaborRatesEnabled == true) {
            tvMinutesCharged?.text = DateUtils.formatMinutes(record.minutesCharged)
            if (tvMinutesCharged != null) {
                tvMinutesCharged.visibility = VISIBLE
            }
            val chargeableHoursLabel = findViewById<TextView>(R.id.hours_charged_label)
            chargeableHoursLabel.visibility = VISIBLE
        } else {
            if (tvMinutesCharged != null) {
                tvMinutesCharged.visibility = GONE
            }
            val chargeableHoursLabel = findViewById<TextView>(R.id.hours_charged_label)
            chargeableHoursLabel.visibility = GONE
        }
        val minutesTravelledDuration = findViewById<TextView>(R.id.minutesTravelled)
        if (minutesTravelledDuration != null) {
            minutesTravelledDuration.text = DateUtils.formatMinutes(record.minutesTravelled)
        }
        if (isJobTimes) {
            if (job != null) {
                val statusLabel = findViewById<TextView>(R.id.statusLabel)
                statusLabel?.text =
                    JobUtils.instance.getStatusLabel(job!!.state, job!!.substate)
                // Falls back to the application context for the status icon when this view's
                // context is null.
                val ctx = if (context != null) context else FAApplication.getAppContext()
                val hasPrimary = JobUtils.instance.hasPrimaryMember(job!!)
                val icon = JobUtils.instance.getStatusIcon(ctx, job!!.state, hasPrimary)
                val jobStatusIcon = findViewById<ImageView>(R.id.jobStatusIcon)
                jobStatusIcon?.setImageDrawable(icon)
                // These crew-only labels and the chargeable-hours section are hidden for job-level
                // records.
                findViewById<View>(R.id.logged_times_label).visibility = GONE
                findViewById<View>(R.id.editing_window_label).visibility = GONE
                findViewById<View>(R.id.editing_window).visibility = GONE
                findViewById<View>(R.id.chargeable_hours_container).visibility = GONE
            }
        } else {
            val crewTimes = timesRecord as? CrewTimes
            if (crewTimes != null) {
                val usernameView = findViewById<TextView>(R.id.title)
                usernameView?.text = crewTimes.crewMember.user.userName
                val member = crewTimes.crewMember
                val statusLabel = findViewById<TextView>(R.id.statusLabel)
                statusLabel?.text =
                    JobUtils.instance.getStatusLabel(member.stateCode, member.stateFlags)
                // The crew member's isInTransit value is passed as the hasPrimary argument when
                // choosing the status icon.
                val hasPrimary = crewTimes.crewMember.isInTransit
                val icon = JobUtils.instance.getStatusIcon(context, member.stateCode, hasPrimary)
                val jobStatusIcon = findViewById<ImageView>(R.id.jobStatusIcon)
                jobStatusIcon?.setImageDrawable(icon)
                if (crewTimes.canEdit()) {
                    // The cutoff label is wrapped in bold tags and parsed as HTML, so only that
                    // part renders bold.
                    val text = ("Time entries older than <b>" + TimeSheetsSettings.INSTANCE.cutOffLabel
                        + "</b> cannot be edited")
                    val description: Spanned =
                        HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    val cutOffDescription = findViewById<TextView>(R.id.editing_window)
                    cutOffDescription.text = description
                    cutOffDescription.visibility = VISIBLE
                    findViewById<View>(R.id.editing_window_label).visibility = VISIBLE
                } else {
                    findViewById<View>(R.id.editing_window).visibility = GONE
                    findViewById<View>(R.id.editing_window_label).visibility = GONE
                }
                // Made visible here, but updateChargeableHours runs after this in refresh and sets
                // the section's final visibility.
                findViewById<View>(R.id.chargeable_hours_container).visibility = VISIBLE
            }
        }
    }
}
