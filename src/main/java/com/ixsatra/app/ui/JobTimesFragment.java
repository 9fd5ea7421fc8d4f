/*
 * Shows a job's time information as a list of cells: a totals overview, an optional job history
 * timesheet, one header per crew member, and, for one selected member, that member's timesheet and
 * labor lines. Intent receivers toggle which parts are shown or change labor lines; each labor
 * change saves the job through dataStore and then broadcasts Populate to rebuild the list.
 * TimesCellGenerator first gathers per-member times and totals in resetCells, then builds cells
 * from them in generateCells, and countCells predicts the same count. Date and time pickers opened
 * from timesheet cells end in saveEventTime, which edits the job's state change, saves and
 * requests a sync.
 */
package com.ixsatra.app.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.jobs.JobTimesData;
import com.ixsatra.app.listeners.EditDateTimeInterface;
import com.ixsatra.app.ui.cells.CrewTimeHeaderCell;
import com.ixsatra.app.ui.cells.CrewTimesheetCell;
import com.ixsatra.app.ui.cells.FormCrewLaborCell;
import com.ixsatra.app.ui.cells.JobTimeOverviewCell;
import com.ixsatra.app.ui.cells.JobTimesheetCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.cells.TwoColumnSpanTipCell;
import com.ixsatra.app.ui.dialogs.DurationDialog;
import com.ixsatra.app.ui.foundation.FAListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.LaborLine;
import com.ixsatra.app.utils.LaborRate;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StateHistory;
import com.ixsatra.app.utils.TimesheetRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CellBuildException;

public class JobTimesFragment extends FAListFragment implements EditDateTimeInterface {
    private static final String className = JobTimesFragment.class.getName();

    /**
     * Handed to the timesheet cells so that their edit actions call back into onEditTimesheetDate
     * and onEditTimesheetTime on this fragment.
     */
    private final EditDateTimeInterface dateTimeListener = this;
    /**
     * When true, the overview cell is highlighted and the job-level history timesheet is added
     * under it; countCells counts one extra cell for it.
     */
    private boolean showingHistory;
    /**
     * The user ref of the one crew member whose timesheet is expanded, or null when none is.
     */
    private String selectedUserRef;
    /**
     * Replaced by a fresh copy from the store on each reset while unlocked, and set to null when
     * the job can no longer be shown; null makes populateCells navigate back.
     */
    private Job job;
    /**
     * Chosen at init from the job's dirty flag; every labor and time edit in this fragment is
     * saved through it.
     */
    private IDataStore<Job> dataStore;

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        registerIntent(JobUserTimesheetView.class, new FAReceiver<JobUserTimesheetView>() {
            @Override
            public void deliver(JobUserTimesheetView intent) {
                // Toggle timesheet
                String userRef = intent.getUserRef();
                // Acts as a toggle: tapping the selected member again collapses it (A selected,
                // tap A gives null), while tapping another member moves the selection to that
                // member.
                if (userRef.equals(selectedUserRef)) {
                    selectedUserRef = null;
                } else {
                    selectedUserRef = userRef;
                }
                refreshCells();
            }
        });

        registerIntent(JobTimeOverviewCell.JobTimesheetView.class, new FAReceiver<JobTimeOverviewCell.JobTimesheetView>() {
            @Override
            public void deliver(JobTimeOverviewCell.JobTimesheetView intent) {
                // Flips the history view on each tap and rebuilds the list.
                showingHistory = !showingHistory;
                refreshCells();
            }
        });

        registerIntent(LaborLineAdd.class, new FAReceiver<LaborLineAdd>() {
            @Override
            public void deliver(LaborLineAdd intent) {
                addCrewLabor(intent.getCrewMember());
            }
        });
        registerIntent(LaborLineDelete.class, new FAReceiver<LaborLineDelete>() {
            @Override
            public void deliver(LaborLineDelete intent) {
                removeLaborLine(intent.getLaborLine());
            }
        });
        registerIntent(LaborLineUpdate.class, new FAReceiver<LaborLineUpdate>() {
            @Override
            public void deliver(LaborLineUpdate intent) {
                updateLaborLine(intent.getLaborLine());
            }
        });

        registerIntent(LaborLineDurationEdit.class, new FAReceiver<LaborLineDurationEdit>() {
            @Override
            public void deliver(LaborLineDurationEdit intent) {
                // The dialog needs an activity context, so nothing opens while the fragment is
                // detached.
                if (getActivity() != null) {
                    new DurationEditDialog(getActivity(), intent.getLaborLine()).show();
                }
            }
        });
    }

    @Override
    protected void saveEditors() {
    }

    @Override
    protected String getTitle() {
        return "Times";
    }

    @Override
    protected void initFromArguments(Bundle args) {
        job = ParamUtils.getJobFromBundle(args);
        // The dirty flag of the job passed in picks the store variant used for every later save.
        dataStore = JobStoreFactory.createJobStore(job.isDirty());
        // Serializes the job's time data as indented JSON for the debug log; a JSONException is
        // ignored so setup still completes.
        try{Log.d("JobTimesData", new JobTimesData(job).toJson().toString(2));}catch(JSONException e){}
    }

    private void addCrewLabor(final CrewMember member) {
        // Crew labor can be added while the job is unlocked, when crew state control is enabled, or by the assignee
        if ((!job.isLockedForCurrentUser() && !job.isCompleted()) || Entities.getInstance().isWorkflowEnabled(job.getTypeName(), "enable_crew_state_control", false) || (job.getAssigneeRef() != null && job.getAssigneeRef().equals(FAApplication.getSettings().getUserUuid()))) {
            User user = member.getUser();
            // A member with no labor rates cannot get a labor line; otherwise the new line always
            // uses the first rate in the list.
            if (user.getLaborRates().size() > 0) {
                long totalMinutes = 0;
                if (job.getLaborLinesForUser(member.getUserId()).size() == 0) { // Don't carry over active minutes from a crew member that already has labor lines
                    try {
                        // Prefills the new line with the member's active minutes from the state
                        // history; if the history cannot be read, the error is reported and a line
                        // is still added with zero minutes.
                        Long activeMinutes = StateHistory.create(job).getActiveMinutes(member.getUserId());
                        if (activeMinutes != null) {
                            totalMinutes = activeMinutes;
                        }
                    } catch (Exception e) {
                        CrashReporting.log(Log.ERROR, className, "Corrupted timesheet history: " + job.getActionLog().toString());
                        CrashReporting.recordException(e);
                        showMessage(R.string.corrupted_timesheet);
                    }
                }

                LaborRate rate = user.getLaborRates().get(0);
                LaborLine laborLine = new LaborLine(rate, totalMinutes);
                job.addLaborLine(member.getUserId(), laborLine);
                // The job is saved before the list rebuild is broadcast, so the rebuilt cells read
                // the stored job.
                dataStore.save(job);
                // Update UI
                new Populate().broadcast();
            } else {
                new Popup(R.array.no_labor_rates).broadcast();
            }
        } else {
            new Popup(R.array.labor_add_not_allowed).broadcast();
        }
    }

    private void removeLaborLine(LaborLine laborLine) {
        // Removing a line is stricter than adding one: only the unlocked, not-completed check
        // applies, with no workflow-flag or assignee exception.
        if (!job.isLockedForCurrentUser() && !job.isCompleted()) {
            job.removeLaborLine(laborLine);
            dataStore.save(job);
            // Update UI
            new Populate().broadcast();
        } else {
            new Popup(R.array.labor_change_not_allowed).broadcast();
        }
    }

    private void updateLaborLine(LaborLine laborLine) {
        // Uses the same rule as removal; DurationEditDialog also comes through here, so duration
        // edits are blocked the same way.
        if (!job.isLockedForCurrentUser() && !job.isCompleted()) {
            job.updateLaborLine(laborLine);
            dataStore.save(job);
            // Update UI
            new Populate().broadcast();
        } else {
            new Popup(R.array.rate_job_locked_or_completed).broadcast();
        }
    }

    private void onTimeSet(TimesheetRecord record, String state, TimePicker view, int hour, int minute) {
        // Passes the record with the chosen hour and minute to DateUtils to build the new end
        // time, which is then saved as the state change's time.
        Calendar calendar = DateUtils.buildClampedEndCalendar(getContext(), record, hour, minute);
        saveEventTime(state, record, calendar);
    }

    private void onDateSet(TimesheetRecord record, String state, DatePicker view, int year, int month, int day) {
        // Passes the record with the chosen date to DateUtils to build the new start time, then
        // saves it the same way as a time change.
        Calendar calendar = DateUtils.buildClampedStartCalendar(record, year, month, day);
        saveEventTime(state, record, calendar);
    }

    /**
     * Sends the new time as epoch seconds under "time" to the state change found by state and
     * record.vid; if the change cannot be edited or the JSON fails, a toast is shown and nothing
     * is saved or synced.
     */
    public void saveEventTime(String state, TimesheetRecord record, Calendar calendar) {
        boolean stateChangeChanged = false;
        try {
            JSONObject changes = new JSONObject();
            changes.put("time", DateUtils.calendarToEpochSeconds(calendar));
            job.editStateChange(state, record.vid, changes);
            stateChangeChanged = true;
        } catch (Exceptions.StateChangeCantBeEditedException e) {
            e.printStackTrace();
            showMessage(R.string.start_end_toast_message);
        } catch (JSONException e) {
            e.printStackTrace();
            showMessage(R.string.start_end_toast_message);
        }

        // Saving and the sync request happen only after editStateChange returned without throwing.
        if (stateChangeChanged) {
            dataStore.save(job);
            getFaActivity().requestSyncWithMode(this.getFaActivity(), 3);
        }
    }

    @Override
    public void onEditTimesheetDate(String state, TimesheetRecord record) {
        new TimePickerDialog(getFaActivity(), R.style.DatePickerStyle,
                (view, hourOfDay, minute) -> {
                    onTimeSet(record, state, view, hourOfDay, minute);
                }, record.time.getHour(), record.time.getMinute(), DateFormat.is24HourFormat(getFaActivity())
        ).show();
    }

    @Override
    public void onEditTimesheetTime(String state, TimesheetRecord record) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(record.time.getMilliseconds(TimeZone.getDefault()));

        DatePickerDialog picker = new DatePickerDialog(getFaActivity(), R.style.DatePickerStyle,
                (view, year, monthOfYear, dayOfMonth) -> {
                    onDateSet(record, state, view, year, monthOfYear, dayOfMonth);
                }, record.time.getYear(), record.time.getMonth() - 1, record.time.getDay()
        );

        // Bounding by the previous and next events keeps the picked date between them; a missing
        // neighbour leaves that side open.
        if (record.previousTime != null) {
            picker.getDatePicker().setMinDate(record.previousTime.getMilliseconds(TimeZone.getDefault()));
        }
        if (record.nextTime != null) {
            picker.getDatePicker().setMaxDate(record.nextTime.getMilliseconds(TimeZone.getDefault()));
        }

        picker.show();
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        if (job == null) {
            navigateBack();
            return;
        }

        cells.clear();
    }

    @Override
    protected CellGenerator createCellGenerator() {
        return new TimesCellGenerator();
    }

    private void navigateBack() {
        // Posted to the main looper so leaving the screen runs after the current populate pass,
        // and the activity is checked again when the post runs.
        new Handler(getActivity().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getFaActivity() != null) {
                    getFaActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Holds the values that resetCells computes and that generateCells and countCells both read,
     * so resetCells must run before the other two.
     */
    private class TimesCellGenerator extends CellGenerator {
        private StateHistory stateHistory;
        /**
         * Per-member active minutes from the state history; a value can be null when the history
         * has none for that member.
         */
        private Map<CrewMember, Long> stateTimes;
        private Map<CrewMember, Long> laborTimes;
        private Map<CrewMember, Long> travelTimes;
        /**
         * Stays null until a member passes the filters in resetCells, which makes generateCells
         * show the no-crew message.
         */
        private List<CrewMember> crewMembers;

        /**
         * The totals stay null until some member adds a non-null value, so null means no data
         * rather than zero.
         */
        private Long totalStateTime;
        private Long totalLaborTime;
        private Long totalTravelTime;

        private boolean travelEnabled;
        private boolean laborRatesEnabled;

        @Override
        protected void clearCells() {
        }

        @Override
        protected void resetCells() {
            // Reloads the job from its store only while it is unlocked for the current user; if
            // the reload throws, the current copy is kept.
            if (job != null && !job.isLockedForCurrentUser()) {
                // Reload the job from its store
                try {
                    job = JobStoreFactory.createJobStore(job.isDirty()).findMatching(job);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (job == null) {
                return;
            }

            // A flagged substate drops the job, so generateCells shows the no-longer-available
            // message and populateCells navigates back.
            if (job.isSubstateFlagged()) {
                job = null;
                return;
            }

            try {
                // Building the history can throw on a damaged action log; the error is reported
                // and the method returns before any times are gathered.
                stateHistory = StateHistory.create(job);

                stateTimes = new HashMap<>();
                laborTimes = new HashMap<>();
                travelTimes = new HashMap<>();
            } catch (Exception e) {
                CrashReporting.log(Log.ERROR, className, "Corrupted timesheet history: " + job.getActionLog().toString());
                CrashReporting.recordException(e);
                showMessage(R.string.corrupted_timesheet);
                return;
            }

            Map<String, CrewMember> crew;
            try {
                crew = job.getCrewMap();
            } catch (Exception e) {
                CrashReporting.log(Log.ERROR, className, "Corrupted crew: " + job.getActionLog().toString());
                CrashReporting.recordException(e);
                showMessage(R.string.corrupted_crew);
                return;
            }

            // Both workflow flags default to true when the job type does not set them.
            travelEnabled = Entities.getInstance().isWorkflowEnabled(job.getTypeName(), "enable_travel_time", true);
            laborRatesEnabled = Entities.getInstance().isWorkflowEnabled(job.getTypeName(), "enable_labor_rates", true);

            for (CrewMember m : crew.values()) {
                // Members that are both no-show and removed are skipped entirely, as are members
                // without a user.
                if (m.isNoShow() && m.isRemoved()) {
                    continue;
                }

                if (m.getUser() == null) {
                    continue;
                }

                // Crew State Times
                Long time = stateHistory.getActiveMinutes(m.getUserId());
                stateTimes.put(m, time);
                // Null times are left out of the total: members with 30, null and 45 minutes give
                // 75, and all null leaves the total null.
                if (time != null) {
                    if (totalStateTime == null) {
                        totalStateTime = 0L;
                    }
                    totalStateTime += time;
                }

                // A removed member still adds to the total state time above, but is listed only if
                // it has active minutes.
                if (m.isRemoved() && time == null) {
                    continue;
                }

                if (crewMembers == null) {
                    crewMembers = new ArrayList<>();
                }

                // The current user's entry is placed first, so it is always the first crew header
                // shown.
                if (m.getUserId().equals(settings.getUserUuid())) {
                    crewMembers.add(0, m);
                } else {
                    crewMembers.add(m);
                }

                // Labor Times
                Long laborTime = m.sumLaborCost(job.getLaborLinesForUser(m.getUserId()));
                // Stores the value sumLaborCost returns for the member's labor lines, and adds
                // non-null values to the labor total the same way as the state times.
                laborTimes.put(m, laborTime);
                if (laborTime != null) {
                    if (totalLaborTime == null) {
                        totalLaborTime = 0L;
                    }
                    totalLaborTime += laborTime;
                }

                // Travel Times
                Long travelTime = m.getTravelTime();
                // Travel time comes from the member itself and is summed with the same null rule.
                travelTimes.put(m, travelTime);
                if (travelTime != null) {
                    if (totalTravelTime == null) {
                        totalTravelTime = 0L;
                    }
                    totalTravelTime += travelTime;
                }
            }
        }

        @Override
        protected void generateCells() throws CellBuildException {
            // Each early return adds exactly one message cell, which is why countCells returns 1
            // for these cases.
            if (job == null) {
                addCell(new SimpleMessageCell(R.string.activity_no_longer_available));
                return;
            }

            if (stateHistory == null) {
                addCell(new SimpleMessageCell(R.string.job_times_no_history));
                return;
            }

            if (crewMembers == null) {
                addCell(new SimpleMessageCell(R.string.job_times_no_crew));
                return;
            }

            // Overview of the job's totals
            JobTimeOverviewCell overViewCell = new JobTimeOverviewCell();
            // The overview's start, end and break fields receive the state, labor and travel
            // totals, and the end and break parts are shown only when their workflow flags are on.
            overViewCell.job = job;
            overViewCell.startTime = totalStateTime;
            overViewCell.endTime = totalLaborTime;
            overViewCell.breakTime = totalTravelTime;
            overViewCell.showEnd = laborRatesEnabled;
            overViewCell.showBreak = travelEnabled;
            overViewCell.highlighted = showingHistory;
            addCell(overViewCell);

            if (showingHistory) {
                List<StateHistory.StateHistoryEvent> jobEvents = stateHistory.getJobEvents();
                if (jobEvents == null) {
                    addCell(new SimpleMessageCell(getString(R.string.corrupted_activity)));
                } else {
                    List<TimesheetRecord> timesheetRecords = new ArrayList<>();

                    int eventCount = jobEvents.size();
                    boolean scheduledByPass = false;
                    StateHistory.StateHistoryEvent prev = null;
                    StateHistory.StateHistoryEvent curr = eventCount > 0 ? jobEvents.get(0) : null;
                    StateHistory.StateHistoryEvent next;

                    // Walks the events with a moving prev, curr and next window. The first
                    // scheduled event, when the job has a scheduled date, is recorded from that
                    // date; later scheduled events get normal records, so events [scheduled, en
                    // route, scheduled] use the job's date only for the first.
                    for (int i = 0; i < eventCount; i++) {
                        next = i < (eventCount - 1) ? jobEvents.get(i + 1) : null;
                        if (curr.state.equals("scheduled") && !scheduledByPass && job.getScheduledDate() != null) {
                            timesheetRecords.add(new TimesheetRecord(DateUtils.toLocal(job.getScheduledDate())));
                            scheduledByPass = true;
                        } else {
                            // Both boolean arguments are false here, while the crew timesheet
                            // passes the assignee flag.
                            timesheetRecords.add(new TimesheetRecord(prev, curr, next, false, false));
                        }

                        prev = curr;
                        curr = next;
                    }

                    JobTimesheetCell timesheetCell = new JobTimesheetCell();
                    timesheetCell.records = timesheetRecords;
                    timesheetCell.editListener = dateTimeListener;
                    addCell(timesheetCell);
                }
            }

            if (crewMembers.size() == 0) {
                TwoColumnSpanTipCell cell = new TwoColumnSpanTipCell();
                cell.text = JobTimesFragment.this.getResources().getString(R.string.booking_crew_empty_placeholder);
                addCell(cell);
            } else {
                // Cell for each crew member's times info.
                for (CrewMember crewMember : crewMembers) {
                    String currentUser = FAApplication.getSettings().getUserUuid();
                    // True only when the job is not completed and the current user is its
                    // assignee; it is passed to the crew records and decides whether the labor
                    // form is read-only.
                    boolean isCurrentUserAssignee = !job.isCompleted() && job.getAssigneeRef() != null && job.getAssigneeRef().equals(currentUser);

                    CrewTimeHeaderCell timeHeaderCell = new CrewTimeHeaderCell();
                    timeHeaderCell.member = crewMember;
                    timeHeaderCell.job = job;
                    timeHeaderCell.startTime = stateTimes.get(crewMember);
                    timeHeaderCell.endTime = laborTimes.get(crewMember);
                    timeHeaderCell.travelTime = travelTimes.get(crewMember);
                    timeHeaderCell.showEnd = laborRatesEnabled;
                    timeHeaderCell.showTravel = travelEnabled;
                    timeHeaderCell.highlighted = selectedUserRef != null && crewMember.getUserId().equals(selectedUserRef);
                    addCell(timeHeaderCell);

                    // Only the selected member gets a timesheet and, when labor rates are on, a
                    // labor form below the header.
                    if (timeHeaderCell.highlighted) {
                        List<StateHistory.StateHistoryEvent> crewEvents = stateHistory.getCrewEvents(crewMember.getUserId());

                        int eventCount = crewEvents.size();
                        StateHistory.StateHistoryEvent prev = null;
                        StateHistory.StateHistoryEvent curr = eventCount > 0 ? crewEvents.get(0) : null;
                        StateHistory.StateHistoryEvent next;

                        List<TimesheetRecord> timesheetRecords = new ArrayList<>();
                        for (int i = 0; i < eventCount; i++) {
                            boolean prevCurrCombo = false;
                            next = i < (eventCount - 1) ? crewEvents.get(i + 1) : null;

                            // An event following an in-transit event gets an extra record of its own
                            if (!curr.isInTransit() && prev != null && prev.isInTransit()) {
                                prevCurrCombo = true;
                                TimesheetRecord arrivedRecord = new TimesheetRecord(prev, curr, next, isCurrentUserAssignee, true);
                                timesheetRecords.add(arrivedRecord);
                            }

                            // Skip scheduled and removed events, a completed event already recorded above,
                            // and events sharing the next event's timestamp unless completed
                            if (!curr.state.equals("scheduled")
                                    && !curr.state.equals("removed")
                                    && !(curr.state.equals("completed") && prevCurrCombo)
                                    && !(next != null && next.timestamp == curr.timestamp && !curr.state.equals("completed"))
                                    ) {
                                timesheetRecords.add(new TimesheetRecord(prev, curr, next, isCurrentUserAssignee, false));
                            }

                            prev = curr;
                            curr = next;
                        }

                        CrewTimesheetCell timesheetCell = new CrewTimesheetCell();
                        timesheetCell.timesheetRecords = timesheetRecords;
                        timesheetCell.jobId = crewMember.getUserId();
                        timesheetCell.editListener = dateTimeListener;
                        addCell(timesheetCell);

                        if (laborRatesEnabled) {
                            addCell(new FormCrewLaborCell(crewMember, job.getLaborLinesForUser(crewMember.getUserId()), !isCurrentUserAssignee));
                            // Clearing the local reference skips the read-only step below, so the
                            // timesheet stays editable whenever the labor form is shown.
                            timesheetCell = null;
                        }

                        if (timesheetCell != null) {
                            // With labor rates off, the crew timesheet is always shown read-only.
                            timesheetCell.readOnly = true;
                        }
                    }
                }
            }
        }

        @Override
        protected int countCells() {
            if (job == null || stateHistory == null || crewMembers == null) {
                return 1;
            }

            int cellCount = showingHistory ? 2 : 1;

            if (crewMembers.size() == 0) {
                ++cellCount;
            } else {
                cellCount += crewMembers.size();
            }

            if (selectedUserRef != null) {
                ++cellCount;
                if (laborRatesEnabled) {
                    ++cellCount;
                }
            }

            return cellCount;
        }
    }

    /**
     * Opens with the line's current minutes; the chosen duration is written into the line before
     * updateLaborLine runs its lock check, saves and refreshes the list.
     */
    private class DurationEditDialog extends DurationDialog {
        private LaborLine laborLine;

        private DurationEditDialog(Context context, LaborLine laborLine) {
            super(context, laborLine.getMinutes());
            this.laborLine = laborLine;
            setOnDurationSetListener((duration) -> {
                updateDuration(duration);
            });
        }

        private void updateDuration(long duration) {
            laborLine.setMinutes(duration);
            JobTimesFragment.this.updateLaborLine(laborLine);
        }
    }

    /**
     * Carries the job uuid and user ref; the receiver in this fragment reads only the user ref to
     * toggle that member's timesheet.
     */
    public static class JobUserTimesheetView extends FAINTENT {
        public JobUserTimesheetView() {
        }

        public JobUserTimesheetView(Job job, String userRef) {
            putExtra("job_uuid", Job.uuidOf(job));
            putExtra("user_ref", userRef);
        }

        public String getUserRef() {
            return getStringExtra("user_ref");
        }
    }

    /**
     * Carries a parcelable labor line under "laborLine", the same key the delete and update
     * intents use.
     */
    public static class LaborLineDurationEdit extends FAINTENT {
        public LaborLineDurationEdit() {
        }

        public LaborLineDurationEdit(LaborLine laborLine) {
            putExtra("laborLine", laborLine);
        }

        public LaborLine getLaborLine() {
            return getParcelableExtra("laborLine");
        }
    }

    /**
     * Carries the crew member to add a labor line for; addCrewLabor reads that member's user,
     * labor rates and user id.
     */
    public static class LaborLineAdd extends FAINTENT {
        public LaborLineAdd() {
        }

        public LaborLineAdd(CrewMember member) {
            putExtra("crew_member", member);
        }

        public CrewMember getCrewMember() {
            return getParcelableExtra("crew_member");
        }
    }

    public static class LaborLineDelete extends FAINTENT {
        public LaborLineDelete() {
        }

        public LaborLineDelete(LaborLine laborLine) {
            putExtra("laborLine", laborLine);
        }

        public LaborLine getLaborLine() {
            return getParcelableExtra("laborLine");
        }
    }

    public static class LaborLineUpdate extends FAINTENT {
        public LaborLineUpdate() {
        }

        public LaborLineUpdate(LaborLine laborLine) {
            putExtra("laborLine", laborLine);
        }

        public LaborLine getLaborLine() {
            return getParcelableExtra("laborLine");
        }
    }
}
