/*
 * Shows and edits a job's recorded action times inside a scroll view, with one card for the whole
 * job and one JobTimesCard per crew member. onDataChanged rebuilds JobTimesData from the current
 * job and then either refreshes the existing crew cards in place or recreates them. It runs after
 * the view is created, after a sync and after every successful edit. A date or time click on a
 * card opens a Material picker. The picked value is turned into a new instant, written through
 * CrewTimes.updateActionTime, and followed by another onDataChanged.
 */
package com.ixsatra.app.jobs

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.ixsatra.app.Exceptions
import com.ixsatra.app.R
import com.ixsatra.app.data.models.Job
import com.ixsatra.app.utils.DateUtils
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import java.util.TimeZone
import hirondelle.date4j.DateTime
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener

class JobTimesFragment : JobBaseFragment() {

    /**
     * Crew cards keyed by the crew member's userId, so a refresh can update each card in place;
     * the map is cleared and refilled whenever the cards are recreated.
     */
    private val cardsByUserRef = HashMap<String, JobTimesCard>()

    /**
     * Set in onCreate only when a job exists, and replaced on every onDataChanged; reading it
     * before either has run throws, because it is lateinit.
     */
    lateinit var jobTimesData: JobTimesData

    /**
     * Shared by every crew card. Date and time clicks open pickers for the action at actionIndex,
     * and expand or bind events scroll the card into view.
     */
    private val crewCardListener = object : JobTimesCard.JobTimesCardListener {
        override fun onDateClicked(crewTimes: JobTimesData.CrewTimes, actionIndex: Int) {
            val fragmentManager = activity?.supportFragmentManager ?: return
            val ttr = crewTimes.actions[actionIndex]
            // The date picker works in UTC: the action's day is handed to it as that day in UTC
            val startDate = ttr.time.getMilliseconds(TimeZone.getTimeZone("UTC"))
            val calendarConstraints = CalendarConstraints.Builder()
                .setOpenAt(startDate)
                .setValidator(getCalendarValidator(crewTimes, actionIndex))

            // The picker's selectable range is bounded below by getActionEnd and above by
            // getActionStart, and -1 means no bound on that side. The validator built below
            // enforces the same range day by day.
            val actionEndTime = crewTimes.getActionEnd(actionIndex)
            if (actionEndTime != -1L) {
                calendarConstraints.setStart(actionEndTime)
            }

            val actionStartTime = crewTimes.getActionStart(actionIndex)
            if (actionStartTime != -1L) {
                calendarConstraints.setEnd(actionStartTime)
            }

            val datePicker = MaterialDatePicker.Builder.datePicker()
                .setCalendarConstraints(calendarConstraints.build())
                .setSelection(startDate)
                .build()

            val handleDateSelected = object : MaterialPickerOnPositiveButtonClickListener<Long> {

                override fun onPositiveButtonClick(selection: Long?) {
                    handleDateSelected(selection)
                }

                fun handleDateSelected(selection: Long?) {
                    applyPickedDate(crewTimes, actionIndex, selection!!)
                }
            }

            datePicker.addOnPositiveButtonClickListener(handleDateSelected)
            datePicker.show(fragmentManager, "date")
        }

        override fun onTimeClicked(crewTimes: JobTimesData.CrewTimes, actionIndex: Int) {
            val fragmentManager = activity?.supportFragmentManager ?: return
            val ttr = crewTimes.actions[actionIndex]
            val is24HourFormat = DateFormat.is24HourFormat(context)
            val timePicker = MaterialTimePicker.Builder()
                .setTimeFormat(if (is24HourFormat) 1 else 0)
                .setHour(ttr.time.hour)
                .setMinute(ttr.time.minute)
                .build()

            // Hour and minute are read from the picker only when OK is pressed, so they are the
            // values on screen at confirmation.
            val handleClick = View.OnClickListener {
                applyPickedTime(crewTimes, actionIndex, timePicker.hour, timePicker.minute)
            }
            timePicker.addOnPositiveButtonClickListener(handleClick)
            timePicker.show(fragmentManager, "time")
        }

        override fun onActionsShown(jobCardView: View) {
            scrollToCard(jobCardView)
        }

        override fun onRowBound(jobCardView: View) {
            scrollToCard(jobCardView, true)
        }
    }

    /**
     * isValid calls getActionEnd and getActionStart on each check rather than capturing them once,
     * so it always compares against the current state of crewTimes.
     */
    private fun getCalendarValidator(crewTimes: JobTimesData.CrewTimes, actionIndex: Int): CalendarConstraints.DateValidator {
        return object : CalendarConstraints.DateValidator {

            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {}

            override fun isValid(pickedDate: Long): Boolean {
                // prevent any dates before the earliest allowed date
                val afterTs = crewTimes.getActionEnd(actionIndex)

                if (afterTs != -1L && pickedDate < afterTs) {
                    return false
                }

                // prevent any dates after the latest allowed date
                val beforeTs = crewTimes.getActionStart(actionIndex)

                if (beforeTs != -1L && pickedDate > beforeTs) {
                    return false
                }
                return true
            }
        }
    }

    /**
     * Turns the picker's UTC millis back into year, month and day, hands them with the action to
     * DateUtils to build the new instant, then stores it.
     */
    private fun applyPickedDate(crewTimes: JobTimesData.CrewTimes, actionIndex: Int, pickedDate: Long) {
        val ttr = crewTimes.actions[actionIndex]

        // Read in UTC to match how startDate was handed to the picker, so the picked day does not
        // shift with the device's zone.
        val dateTime = DateTime.forInstant(pickedDate, TimeZone.getTimeZone("UTC"))
        // date4j months run 1 to 12 and the value is shifted down by one, so March is passed on as
        // 2.
        val month = dateTime.month - 1
        val year = dateTime.year
        val day = dateTime.day

        val calendar = DateUtils.buildClampedStartCalendar(ttr, year, month, day)
        // If updateActionTime throws StateChangeCantBeEditedException, the result is not set,
        // nothing is redrawn, and the user sees a notice instead.
        try {
            crewTimes.updateActionTime(actionIndex, calendar.timeInMillis)
            activity?.setResult(Activity.RESULT_OK)
            onDataChanged()
        } catch (e: Exceptions.StateChangeCantBeEditedException) {
            e.printStackTrace()
            showNotice(R.string.toast_entry_cant_be_changed)
        }
    }

    /**
     * Same flow as applyPickedDate, except that only the hour and minute come from the picker;
     * DateUtils combines them with the action and context into the new instant.
     */
    private fun applyPickedTime(crewTimes: JobTimesData.CrewTimes, actionIndex: Int, hh: Int, mm: Int) {
        val ttr = crewTimes.actions[actionIndex]
        val calendar = DateUtils.buildClampedEndCalendar(context, ttr, hh, mm)
        try {
            crewTimes.updateActionTime(actionIndex, calendar.timeInMillis)
            activity?.setResult(Activity.RESULT_OK)
            onDataChanged()
        } catch (e: Exceptions.StateChangeCantBeEditedException) {
            e.printStackTrace()
            showNotice(R.string.toast_entry_cant_be_changed)
        }
    }

    /**
     * A sync may have changed the stored job, so the screen is rebuilt from it.
     */
    override fun onSyncSuccess() {
        super.onSyncSuccess()
        onDataChanged()
    }

    override fun onDataChanged() {
        super.onDataChanged()

        // With no context there is nothing to draw, so the method stops here.
        val context = context ?: return
        val job: Job? = getJob()

        // If the job can no longer be loaded, the screen is closed.
        if (job == null) {
            activity?.finish()
            return
        }

        jobTimesData = JobTimesData(job)

        val jobTimesCardContainer = view?.findViewById<ViewGroup>(R.id.jobCardContainer)
        val jobCardTitle = view?.findViewById<TextView>(R.id.jobTimesCrewTitle)

        // In current-user-only mode the whole-job card and its title are hidden; otherwise the job
        // card is given the job-level times.
        if (isCurrentUserOnly()) {
            jobTimesCardContainer?.visibility = View.GONE
            jobCardTitle?.visibility = View.GONE
        } else {
            jobTimesCardContainer?.visibility = View.VISIBLE
            jobCardTitle?.visibility = View.VISIBLE

            val jobTimesCard = view?.findViewById<JobTimesCard>(R.id.jobTimesCard)
            jobTimesCard?.setJobTimes(jobTimesData.jobTimes, job)
            jobTimesCard?.uiInteractionProvider = this@JobTimesFragment
        }

        val crewTimesCardContainer = view?.findViewById<LinearLayout>(R.id.crewTimesCardContainer)

        if (crewTimesCardContainer != null) {
            val cardsShown = crewTimesCardContainer.childCount

            // When the card count equals the crew count, each card is updated in place through
            // cardsByUserRef and the rebuild below is skipped.
            if (cardsShown == jobTimesData.crewTimes.size) {
                jobTimesData.crewTimes.forEach {
                    val card = cardsByUserRef[it.crewMember.userId]
                    card?.setCrewTimes(it, job)
                }
                return
            }
        }

        // Otherwise every card is recreated. In current-user-only mode just one card is added, so
        // with three crew members the check above fails (1 != 3) and this rebuild runs on every
        // change.
        crewTimesCardContainer?.removeAllViews()
        cardsByUserRef.clear()

        jobTimesData.crewTimes.forEach {
            // In current-user-only mode every crew member except settings.userUuid is skipped;
            // Unit is only a no-op branch.
            if (isCurrentUserOnly()) {
                if (it.crewMember.userId == settings.userUuid)
                    Unit
                else
                    return@forEach
            }

            val card = JobTimesCard(context, job)
            card.uiInteractionProvider = this@JobTimesFragment
            card.setCrewTimes(it, job)
            crewTimesCardContainer?.addView(card)

            card.listener = crewCardListener

            cardsByUserRef[it.crewMember.userId] = card
            // The current user's card opens with its actions shown.
            if (it.crewMember.userId == settings.userUuid) {
                card.showActions()
            }
        }
    }

    fun isCurrentUserOnly(): Boolean {
        return arguments?.getBoolean("show_only_current_user", false) ?: false
    }

    /**
     * The view must sit inside a JobTimesCard, because the loop follows parents until it reaches
     * one. With an empty Rect, offsetDescendantRectToMyCoords gives the card's top-left in the
     * scroll view's content coordinates, which is used for scrollToTop. The card's screen location
     * is used for the bottom check.
     */
    fun scrollToCard(view: View, scrollToTop: Boolean = false) {
        // walk up the hierarchy until we find the card we clicked on
        var cardView = view
        while (cardView !is JobTimesCard) cardView = cardView.parent as View

        val scrollView = this.view?.findViewById<ScrollView>(R.id.scrollView)

        if (scrollView != null) {
            val rect = Rect()
            scrollView.offsetDescendantRectToMyCoords(cardView, rect)

            val coordinates = IntArray(2)
            cardView.getLocationOnScreen(coordinates)

            // scroll after a short delay
            Handler(Looper.getMainLooper()).postDelayed(ScrollRunnable(scrollToTop, scrollView, rect, coordinates, cardView), 100)
        }
    }

    /**
     * Loads the job early so jobTimesData exists before the view does; without a job the activity
     * is finished and jobTimesData stays unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val job: Job? = getJob()
        if (job != null) {
            jobTimesData = JobTimesData(job)
        } else {
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_job_time, container, false)
    }

    /**
     * The first render happens here because onDataChanged finds its views through view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onDataChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    private var viewCache: java.util.HashMap<*, *>? = null

    override fun clearCache() {
        viewCache?.clear()
    }
}
