/*
 * Turns a job's state history into timesheet data: one job-level record plus one record per crew
 * member, each holding an ordered list of timesheet actions and totals of minutes worked, charged
 * and travelled. The constructor builds the state history, then the job-level actions, then reads
 * two workflow flags, loads the crew map and finally computes each member's times, adding each
 * member's minutes into the job totals. Crew records decide whether they can be edited from
 * permissions, job state and the current user. They write edits back to the job and persist it.
 * toJson serialises the whole result together with its validity and the two flags.
 */
package com.ixsatra.app.jobs;

import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.timesheets.TimeSheetsSettings;
import com.ixsatra.app.ui.IUIInteractionProvider;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.LaborLine;
import com.ixsatra.app.utils.LaborRate;
import com.ixsatra.app.utils.ModelUtils;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.StateHistory;
import com.ixsatra.app.utils.StateHistory.StateHistoryEvent;
import com.ixsatra.app.utils.TimesheetRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hirondelle.date4j.DateTime;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class JobTimesData {
    /**
     * Set by loadCrew; calculateTimes fails with an uninitialized-property error if it is still
     * null.
     */
    public Map<String, ? extends CrewMember> crewMap;
    /**
     * Filled by calculateTimes; the current user's entry, when present, is kept at index 0.
     */
    private final ArrayList<CrewTimes> crewTimes = new ArrayList<>();
    private final Job job;
    private final boolean laborRatesEnabled;
    /**
     * Job-level record whose minute totals are the sums of the values of the listed crew members.
     */
    private JobTimes jobTimes;
    /**
     * Read once, when the instance is created; canEdit compares the job assignee and crew ids
     * against its current user id.
     */
    private final Settings settings = FAApplication.getSettings();
    private final StateHistory stateHistory;
    private final boolean travelEnabled;
    /**
     * Cleared by calculateTimes when the job's substate is flagged, and reported as isValid by
     * toJson.
     */
    private boolean valid = true;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final class JobTimesDataException extends Exception {
        public JobTimesDataException(String exceptionMessage) {
            super(exceptionMessage);
            Intrinsics.checkNotNullParameter(exceptionMessage, "exceptionMessage");
        }
    }

    /**
     * Shared base for job-level and crew records: an ordered action list plus three minute totals
     * that the outer class fills in.
     */
    public class TimesRecord {
        private final ArrayList<TimesheetRecord> actions = new ArrayList<>();
        private final Job job;
        private long minutesCharged;
        private long minutesTravelled;
        private long minutesWorked;

        public TimesRecord(Job job) {
            Intrinsics.checkNotNullParameter(job, "job");
            this.job = job;
        }

        public final ArrayList<TimesheetRecord> getActions() {
            return this.actions;
        }

        public final Job getJob() {
            return this.job;
        }

        public final long getMinutesCharged() {
            return this.minutesCharged;
        }

        public final long getMinutesTravelled() {
            return this.minutesTravelled;
        }

        public final long getMinutesWorked() {
            return this.minutesWorked;
        }

        /**
         * Looks up the workflow flag for the job's type on every call instead of using the value
         * the outer class read at construction.
         */
        public final boolean isLaborRatesEnabled() {
            return Entities.getInstance().isWorkflowEnabled(this.job.getTypeName(), "enable_labor_rates", true);
        }

        public final void setMinutesCharged(long minutesCharged) {
            this.minutesCharged = minutesCharged;
        }

        public final void setMinutesTravelled(long minutesTravelled) {
            this.minutesTravelled = minutesTravelled;
        }

        public final void setMinutesWorked(long minutesWorked) {
            this.minutesWorked = minutesWorked;
        }

        /**
         * Produces the object that the outer toJson nests as jobTimes or as one crewMemberTimes
         * entry, with actions in list order.
         */
        public final JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("minutesWorked", this.minutesWorked);
            jsonObject.put("minutesCharged", this.minutesCharged);
            jsonObject.put("minutesTravelled", this.minutesTravelled);
            JSONArray actionsArray = new JSONArray();
            for (TimesheetRecord record : this.actions) {
                actionsArray.put(record.toJson());
            }
            jsonObject.put("actions", actionsArray);
            return jsonObject;
        }
    }

    /**
     * Per-member record whose actions are built in its constructor, so the outer stateHistory and
     * settings must already be set when it is created.
     */
    public final class CrewTimes extends TimesRecord {
        private final CrewMember crewMember;

        public CrewTimes(Job job, CrewMember crewMember) {
            super(job);
            Intrinsics.checkNotNullParameter(job, "job");
            Intrinsics.checkNotNullParameter(crewMember, "crewMember");
            this.crewMember = crewMember;
            buildActions();
        }

        /**
         * Saves the whole job through ModelUtils after a labor line is added or removed.
         */
        private final void persist() {
            ModelUtils.saveModel(getJob());
        }

        /**
         * Adds a labor line with the member's first labor rate and returns the new line's uuid. If
         * the member has no rates, it shows a message when a provider is given and returns null.
         */
        public final String addLaborLine(IUIInteractionProvider provider) {
            User crewUser = this.crewMember.getUser();
            Intrinsics.checkNotNullExpressionValue(crewUser, "user");
            if (crewUser.getLaborRates().isEmpty()) {
                if (provider != null) {
                    provider.showMessage(R.array.no_labor_rates);
                }
                return null;
            }
            long totalTime = 0;
            // Only the member's first line is seeded with time; if lines already exist, the new
            // one starts at zero minutes.
            if (getJob().getLaborLinesForUser(this.crewMember.getUserId()).size() == 0) {
                try {
                    // A new history is created from the job here instead of reusing the one the
                    // outer constructor built.
                    StateHistory history = StateHistory.create(getJob());
                    Intrinsics.checkNotNullExpressionValue(history, "StateHistory.fromJob(job)");
                    Long minutes = history.getActiveMinutes(this.crewMember.getUserId());
                    totalTime = minutes != null ? minutes.longValue() : 0;
                } catch (Exception e) {
                    CrashReporting.log(6, "JobTimes", "Corrupted timesheet history: " + getJob().getActionLog().toString());
                    CrashReporting.recordException(e);
                    if (provider != null) {
                        provider.showNotice(R.string.job_times_labor_rate_failed);
                    }
                }
            }
            // The rate is always the first in the member's list; the empty check above guarantees
            // that it exists.
            LaborLine line = new LaborLine(crewUser.getLaborRates().get(0), totalTime);
            getJob().addLaborLine(this.crewMember.getUserId(), line);
            persist();
            return line.getUuid();
        }

        /**
         * Returns the end of the day of the action's nextTime, as milliseconds in the device's
         * default zone, or -1 when the action has no nextTime.
         */
        public final long getActionStart(int i) {
            DateTime nextTime = getActions().get(i).nextTime;
            return nextTime != null ? nextTime.getEndOfDay().getMilliseconds(TimeZone.getDefault()) : -1;
        }

        /**
         * Returns the start of the day of the action's previousTime in milliseconds, but never
         * earlier than the timesheet cut-off; a missing previousTime also yields the cut-off. For
         * example, a previousTime on a day after the cut-off gives that day's midnight, and one on
         * or before the cut-off gives the cut-off itself.
         */
        public final long getActionEnd(int i) {
            DateTime cutOff = TimeSheetsSettings.INSTANCE.getCutOffDate();
            TimesheetRecord action = getActions().get(i);
            Intrinsics.checkNotNullExpressionValue(action, "actions[position]");
            TimesheetRecord tr = action;
            if (tr.previousTime == null || tr.previousTime.getStartOfDay().compareTo(cutOff) <= 0) {
                return cutOff.getMilliseconds(TimeZone.getDefault());
            }
            return tr.previousTime.getStartOfDay().getMilliseconds(TimeZone.getDefault());
        }

        public final CrewMember getCrewMember() {
            return this.crewMember;
        }

        /**
         * Reads the job's lines for this member on every call, so additions and removals show at
         * once.
         */
        public final List<LaborLine> getLaborLines() {
            return getJob().getLaborLinesForUser(this.crewMember.getUserId());
        }

        /**
         * Names follow the order of the user's labor rates, so index 0 matches the rate that
         * addLaborLine uses.
         */
        public final List<String> getLaborRateNames() {
            User crewUser = this.crewMember.getUser();
            Intrinsics.checkNotNullExpressionValue(crewUser, "crewMember.user");
            List<LaborRate> laborRates = crewUser.getLaborRates();
            ArrayList<String> names = new ArrayList<>();
            for (LaborRate rate : laborRates) {
                Intrinsics.checkNotNullExpressionValue(rate, "laborRate");
                names.add(rate.getName());
            }
            return names;
        }

        /**
         * An action can be edited only when the whole record can be edited and the action's time
         * is not before the timesheet cut-off; a time equal to the cut-off is allowed.
         */
        public final boolean canEditAction(int i) {
            TimesheetRecord action = getActions().get(i);
            Intrinsics.checkNotNullExpressionValue(action, "actions[position]");
            DateTime time = action.time;
            DateTime cutOffDate = TimeSheetsSettings.INSTANCE.getCutOffDate();
            if (!canEdit() || time.compareTo(cutOffDate) < 0) {
                return false;
            }
            return true;
        }

        /**
         * Editing first needs the time-log permission for the job or quote, a job that is not
         * completed and a member not marked done. If the current user is the job's assignee, they
         * may edit their own record and the record of any blocked member. Otherwise they may edit
         * only their own record, and only while it is not blocked.
         */
        public final boolean canEdit() {
            if (!FAWorkflowPermissions.isEditTimeLogEnabled(getJob().isQuote())) {
                return false;
            }
            if (getJob().isCompleted()) {
                return false;
            }
            if (this.crewMember.isDone()) {
                return false;
            }
            if (Intrinsics.areEqual(getJob().getAssigneeRef(), JobTimesData.this.getSettings().getUserUuidOrMobile())) {
                if (Intrinsics.areEqual(this.crewMember.getUserId(), JobTimesData.this.getSettings().getUserUuidOrMobile()) || this.crewMember.isBlocked(getJob())) {
                    return true;
                }
                return false;
            } else if (!Intrinsics.areEqual(this.crewMember.getUserId(), JobTimesData.this.getSettings().getUserUuidOrMobile()) || this.crewMember.isBlocked(getJob())) {
                return false;
            } else {
                return true;
            }
        }

        public final void removeLaborLine(LaborLine laborLine) {
            Intrinsics.checkNotNullParameter(laborLine, "laborLine");
            getJob().removeLaborLine(laborLine);
            persist();
        }

        /**
         * Sends the new time in whole seconds to the job's state-change edit for the action's vid,
         * then saves the job through the job store. Fractions of a second are dropped, so 90,500
         * ms becomes 90. Any exception, checked ones included, propagates unchanged, and true is
         * returned only after both steps succeed.
         */
        public final boolean updateActionTime(int i, long timeMillis) throws Exceptions.StateChangeCantBeEditedException {
            try {
                TimesheetRecord tr = getActions().get(i);
                Intrinsics.checkNotNullExpressionValue(tr, "actions[position]");
                JSONObject data = new JSONObject();
                data.put("time", timeMillis / ((long) 1000));
                getJob().editStateChange(this.crewMember.getUserId(), tr.vid, data);
                JobStoreFactory.createJobStore(false).save(getJob());
                return true;
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        /**
         * Walks the member's events with a three-event window: lastEvent is the event before index
         * i, beforeLastEvent the event at i and nextEvent the event after it. When travel ends at
         * the current event, a transit record is added first. A regular record follows unless the
         * event is scheduled or removed, or is a completion already covered by that transit
         * record.
         */
        public void buildActions() {
            List<StateHistoryEvent> events = JobTimesData.this.getStateHistory().getCrewEvents(this.crewMember.getUserId());
            if (events != null) {
                int size = events.size();
                // The same editability is applied to every record built in this pass.
                boolean editable = canEdit();
                StateHistoryEvent lastEvent = null;
                StateHistoryEvent beforeLastEvent = size > 0 ? events.get(0) : null;
                int i = 0;
                while (i < size) {
                    StateHistoryEvent nextEvent = i < size + -1 ? events.get(i + 1) : null;
                    if (beforeLastEvent != null) {
                        boolean transitFound = false;
                        // A transit record is made at the first event that is no longer in
                        // transit, with the in-transit event passed as the previous one.
                        if (!beforeLastEvent.isInTransit() && lastEvent != null && lastEvent.isInTransit()) {
                            getActions().add(new TimesheetRecord(lastEvent, beforeLastEvent, nextEvent, editable, true));
                            transitFound = true;
                        }
                        if (!Intrinsics.areEqual(beforeLastEvent.state, "scheduled") && !Intrinsics.areEqual(beforeLastEvent.state, "removed") && (!Intrinsics.areEqual(beforeLastEvent.state, "completed") || !transitFound)) {
                            // An event sharing its timestamp with the next event is dropped, so
                            // only the last event of such a run appears; completions are always
                            // kept. Example: A and B at 10 and C at 20 give records for B and C
                            // only.
                            if (nextEvent == null || nextEvent.timestamp != beforeLastEvent.timestamp || Intrinsics.areEqual(beforeLastEvent.state, "completed")) {
                                getActions().add(new TimesheetRecord(lastEvent, beforeLastEvent, nextEvent, editable, false));
                            }
                        }
                    }
                    i++;
                    lastEvent = beforeLastEvent;
                    beforeLastEvent = nextEvent;
                }
            }
        }

        // Throws a checked exception without declaring it.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Job-level record whose actions come from the job events and are never editable.
     */
    public final class JobTimes extends TimesRecord {
        public JobTimes(Job job) {
            super(job);
            Intrinsics.checkNotNullParameter(job, "job");
            populateActions();
        }

        /**
         * Adds one record per job event, using the same window as buildActions. If the job has a
         * scheduled date, the first scheduled event is replaced by a record for that date in local
         * time. Later scheduled events, and every event when there is no scheduled date, use the
         * event window.
         */
        public void populateActions() {
            List<StateHistoryEvent> jobEvents = JobTimesData.this.getStateHistory().getJobEvents();
            if (jobEvents != null) {
                int size = jobEvents.size();
                StateHistoryEvent beforeLastEvent = size > 0 ? jobEvents.get(0) : null;
                StateHistoryEvent lastEvent = null;
                boolean scheduledFound = false;
                int i = 0;
                while (i < size) {
                    StateHistoryEvent nextEvent = i < size - 1 ? jobEvents.get(i + 1) : null;
                    if (!Intrinsics.areEqual(beforeLastEvent != null ? beforeLastEvent.state : null, "scheduled") || scheduledFound || getJob().getScheduledDate() == null) {
                        getActions().add(new TimesheetRecord(lastEvent, beforeLastEvent, nextEvent, false, false));
                    } else {
                        getActions().add(new TimesheetRecord(DateUtils.toLocal(getJob().getScheduledDate())));
                        scheduledFound = true;
                    }
                    i++;
                    lastEvent = beforeLastEvent;
                    beforeLastEvent = nextEvent;
                }
            }
        }
    }

    static {
        new Companion(null);
    }

    /**
     * Order matters: the history must exist before JobTimes is built, because populateActions
     * reads it. The crew map must be loaded before calculateTimes, which builds CrewTimes that
     * also read the history and the settings. Checked exceptions, such as a JobTimesDataException
     * from loadCrew, reach the caller unchanged even though the constructor declares none.
     */
    public JobTimesData(Job job) {
        try {
            Intrinsics.checkNotNullParameter(job, "job");
            this.job = job;
            StateHistory create = StateHistory.create(job);
            Intrinsics.checkNotNullExpressionValue(create, "StateHistory.fromJob(job)");
            this.stateHistory = create;
            this.jobTimes = new JobTimes(job);
            this.travelEnabled = Entities.getInstance().isWorkflowEnabled(job.getTypeName(), "enable_travel_time", true);
            this.laborRatesEnabled = Entities.getInstance().isWorkflowEnabled(job.getTypeName(), "enable_labor_rates", true);
            loadCrew();
            calculateTimes();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public final ArrayList<CrewTimes> getCrewTimes() {
        return this.crewTimes;
    }

    public final JobTimes getJobTimes() {
        return this.jobTimes;
    }

    public final Settings getSettings() {
        return this.settings;
    }

    public final StateHistory getStateHistory() {
        return this.stateHistory;
    }

    /**
     * Copies the job's crew map. Any failure while reading it is logged with the job's action log
     * and turned into a JobTimesDataException that carries a localized message.
     */
    public final void loadCrew() throws JobTimesDataException {
        try {
            Map<String, CrewMember> loadedCrewMap = this.job.getCrewMap();
            Intrinsics.checkNotNullExpressionValue(loadedCrewMap, "job.crewMap");
            this.crewMap = loadedCrewMap;
        } catch (Exception ex) {
            CrashReporting.log(6, "JobTimes", "Corrupted crew: " + this.job.getActionLog().toString());
            CrashReporting.recordException(ex);
            String string = FAApplication.getAppContext().getString(R.string.timesheet_corrupted_crew);
            Intrinsics.checkNotNullExpressionValue(string, "FAApplication.getContext\u2026timesheet_corrupted_crew)");
            throw new JobTimesDataException(string);
        }
    }

    /**
     * Builds one CrewTimes for each member that has a user and is not both a no-show and removed,
     * and adds that member's active minutes to the job total. Removed members with no active
     * minutes are left out of the list, and their charged and travel minutes are not counted. The
     * list and totals are added to, not reset, so each call adds to earlier results.
     */
    public final void calculateTimes() {
        if (this.job.isSubstateFlagged()) {
            this.valid = false;
        }
        Map<String, ? extends CrewMember> map = this.crewMap;
        if (map == null) {
            Intrinsics.throwUninitializedPropertyAccessException("crewMap");
        }
        for (CrewMember member : map.values()) {
            if ((!member.isNoShow() || !member.isRemoved()) && member.getUser() != null) {
                CrewTimes ct = new CrewTimes(this.job, member);
                Number minutesWorked = this.stateHistory.getActiveMinutes(member.getUserId());
                if (minutesWorked != null) {
                    long minutes = minutesWorked.longValue();
                    ct.setMinutesWorked(minutes);
                    this.jobTimes.setMinutesWorked(this.jobTimes.getMinutesWorked() + minutes);
                }
                if (!member.isRemoved() || minutesWorked != null) {
                    if (Intrinsics.areEqual(member.getUserId(), this.settings.getUserUuidOrMobile())) {
                        // The current user's record goes to the front; the other records keep the
                        // map's iteration order.
                        this.crewTimes.add(0, ct);
                    } else {
                        this.crewTimes.add(ct);
                    }
                    // The labor cost sum of the member's lines is stored as charged minutes and
                    // added to the job total.
                    Number laborTime = member.sumLaborCost(this.job.getLaborLinesForUser(member.getUserId()));
                    if (laborTime != null) {
                        long minutes = laborTime.longValue();
                        ct.setMinutesCharged(minutes);
                        this.jobTimes.setMinutesCharged(this.jobTimes.getMinutesCharged() + minutes);
                    }
                    Number travelTime = member.getTravelTime();
                    if (travelTime != null) {
                        long minutes = travelTime.longValue();
                        ct.setMinutesTravelled(minutes);
                        this.jobTimes.setMinutesTravelled(this.jobTimes.getMinutesTravelled() + minutes);
                    }
                }
            }
        }
    }

    /**
     * Crew entries appear in crewTimes order, so the current user's entry comes first when
     * present; a JSONException is rethrown unchanged.
     */
    public final JSONObject toJson() {
        try {
            JSONObject jsonTimes = new JSONObject();
            jsonTimes.put("isValid", this.valid);
            jsonTimes.put("isTravellingEnabled", this.travelEnabled);
            jsonTimes.put("isLaborRatesEnabled", this.laborRatesEnabled);
            jsonTimes.put("jobTimes", this.jobTimes.toJson());
            JSONArray arr = new JSONArray();
            for (CrewTimes times : this.crewTimes) {
                arr.put(times.toJson());
            }
            jsonTimes.put("crewMemberTimes", arr);
            return jsonTimes;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
