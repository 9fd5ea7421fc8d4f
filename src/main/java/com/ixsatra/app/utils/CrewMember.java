/*
 * Tracks one user's place on one job's crew: a state code (scheduled 1, started 2, paused 3, done
 * 4, no-show 5) and independent flag bits (declined 2, removed 8, in transit 0x10), held in a
 * StateInfo, plus work and travel timestamps. Each action method first asks its matching can*
 * predicate, throws a dedicated exception when it is false, then changes the code or flags and
 * stamps state.timestamp. Travel legs add up in a separate total. The user is looked up on every
 * call through a store picked at construction from whether the job was dirty. The object crosses
 * process boundaries as a Parcelable whose read and write orders must match.
 */
package com.ixsatra.app.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.data.stores.UserStoreFactory;

import java.util.List;
import java.util.Locale;

public class CrewMember implements Parcelable, Comparable<CrewMember> {

    private final String jobId;

    private final String userId;

    /**
     * Fixed at construction from job.isDirty(); getUser passes it to UserStoreFactory to pick
     * which store a lookup goes to.
     */
    private final boolean useLocalStore;

    /**
     * A new member has code 0 and no flags; of the can* checks, only canSchedule accepts code 0,
     * so schedule (or deselect, which has no check) is the first action that can apply.
     */
    private ActionLogProcessor.StateInfo state = new ActionLogProcessor.StateInfo(0, 0, 0);

    private long startedAt = 0;

    private long scheduledAt = 0;

    private long endedAt = 0;

    private long pausedAt = 0;

    /**
     * Null until a travel leg has ended; endTravel adds each finished leg's end minus start to it.
     */
    private Long travelledMillis;

    private long travelStartedAt = 0;

    /**
     * Set when travel starts from the done state and cleared again by start.
     */
    private boolean completedBeforeTravel;

    /**
     * A null job leaves jobId null and useLocalStore false.
     */
    public CrewMember(Job job, String userId) {
        this.jobId = job != null ? job.getUuid() : null;
        this.useLocalStore = job != null && job.isDirty();
        this.userId = userId;
    }

    /**
     * While in transit, the open leg is measured from now and added to the finished legs. For
     * example, travelledMillis 300, travelStartedAt 1000 and a current epoch-second value of 1600
     * give 900, which goes to DateUtils.toMinutes. When not travelling, the stored total, possibly
     * null, goes to toMinutes.
     */
    public Long getTravelTime() {
        Long totalTravelledMillis = travelledMillis;
        if (isInTransit()) {
            totalTravelledMillis = (DateUtils.toEpochSeconds(DateUtils.today())) - travelStartedAt +
                    (travelledMillis == null ? 0 : travelledMillis);
        }
        return DateUtils.toMinutes(totalTravelledMillis);
    }

    public static final Creator<CrewMember> CREATOR = new Creator<CrewMember>() {

        @Override
        public CrewMember createFromParcel(Parcel in) {
            return new CrewMember(in);
        }

        @Override
        public CrewMember[] newArray(int size) {
            return new CrewMember[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; the state values go into the
     * default StateInfo already created by the field initializer.
     */
    private CrewMember(Parcel in) {
        jobId = ParcelUtils.readString(in);
        userId = ParcelUtils.readString(in);
        useLocalStore = ParcelUtils.readBoolean(in);
        state.stateCode = ParcelUtils.readInt(in);
        state.stateFlags = ParcelUtils.readInt(in);
        state.timestamp = ParcelUtils.readPrimitiveLong(in);
        scheduledAt = ParcelUtils.readPrimitiveLong(in);
        startedAt = ParcelUtils.readPrimitiveLong(in);
        pausedAt = ParcelUtils.readPrimitiveLong(in);
        endedAt = ParcelUtils.readPrimitiveLong(in);
        travelledMillis = ParcelUtils.readLongObject(in);
        travelStartedAt = ParcelUtils.readPrimitiveLong(in);
        completedBeforeTravel = ParcelUtils.readBoolean(in);
    }

    /**
     * The id "mobile" yields a temporary user with no store lookup; any other id creates a store
     * and fetches the user each time this is called.
     */
    public User getUser() {
        if (userId.equals("mobile")) {
            return User.createTemporary();
        }
        return UserStoreFactory.createUserStore(useLocalStore).get(userId);
    }

    public String getUserId() {
        return userId;
    }

    public ActionLogProcessor.StateInfo getState() {
        return state;
    }

    /**
     * A null job is never blocked; quotes use the user's quote crew-state setting and other jobs
     * the job crew-state setting.
     */
    public boolean isBlocked(Job job) {
        if (job == null) {
            return false;
        }
        if (job.isQuote()) {
            return isQuoteCrewStateBlocked();
        } else {
            return isJobCrewStateBlocked();
        }
    }

    /**
     * The job must be non-null because isQuote is called on it directly.
     */
    public boolean isAllowed(Job job) {
        return job.isQuote() ? isQuoteTaskControlAllowed() : isJobTaskControlAllowed();
    }

    public boolean isDone() {
        return state.stateCode == 4;
    }

    public boolean hasDeclined() {
        // Flags are independent of the code, so a declined member keeps whatever code they had.
        return (state.stateFlags & 2) > 0;
    }

    /**
     * Completion needs scheduled, paused or started, and no declined, removed or in-transit flag;
     * complete turns a scheduled member into a no-show.
     */
    public boolean canComplete() {
        return !hasDeclined() && !isRemoved() && !isInTransit() && (isScheduled() || isPaused() || isStarted());
    }

    public boolean isJobCrewStateBlocked() {
        return !getUser().isJobCrewStateEnabled();
    }

    /**
     * Declining is possible only from scheduled or done.
     */
    public boolean canDecline() {
        return !hasDeclined() && !isNoShow() && !isRemoved() && !isInTransit() && (isScheduled() || isDone());
    }

    public boolean isJobTaskControlAllowed() {
        return getUser() != null && getUser().isJobTaskControlEnabled();
    }

    public boolean canPause() {
        return !isNoShow() && !hasDeclined() && !isInTransit() && isStarted();
    }

    public boolean isNoShow() {
        return state.stateCode == 5;
    }

    /**
     * Unlike most checks, this one ignores the declined flag.
     */
    public boolean canRemove() {
        return (isScheduled() || isNoShow() || isDone()) && !isInTransit();
    }

    public boolean isPaused() {
        return state.stateCode == 3;
    }

    /**
     * Code 0, removed or no-show members can be scheduled; schedule then resets the flags.
     */
    public boolean canSchedule() {
        return state.stateCode == 0 || isRemoved() || isNoShow();
    }

    public boolean isQuoteCrewStateBlocked() {
        return !getUser().isQuoteCrewStateEnabled();
    }

    public boolean isQuoteTaskControlAllowed() {
        return getUser().isQuoteCrewStateEnabled();
    }

    public boolean canStart() {
        return !isNoShow() && !hasDeclined() && !isRemoved() && !isInTransit() && (isScheduled() || isPaused() || isDone());
    }

    public boolean isRemoved() {
        return (state.stateFlags & 8) > 0;
    }

    public boolean canUndecline() {
        return hasDeclined() && !isRemoved();
    }

    public boolean isScheduled() {
        return state.stateCode == 1;
    }

    /**
     * Travel may start from scheduled, paused or done; from started it also needs the job's
     * travel-from-active workflow permission.
     */
    public boolean canStartTravel(Job job) {
        return !isNoShow() && !hasDeclined() && !isRemoved() && !isInTransit()
                && (isScheduled() || isPaused() || isDone() || isStarted() && FAWorkflowPermissions.isTravelFromActiveStateEnabledForJob(job));
    }

    public boolean isStarted() {
        return state.stateCode == 2;
    }

    public boolean isInTransit() {
        return (state.stateFlags & 0x10) > 0;
    }

    /**
     * Whether the member has started work on the job at some time.
     */
    public boolean hasWorked() {
        return startedAt != 0;
    }

    /**
     * Whether the member has travelled for the job, a finished leg or one under way.
     */
    public boolean hasTravelled() {
        return travelledMillis != null || isInTransit();
    }

    /**
     * A plain clock-out leaves this member's entry on the job open, so it is allowed only when the
     * member is neither working nor travelling there.
     */
    public boolean canClockOutFrom(Job job) {
        // The job's uuid must equal jobId, so a member built with a null job never matches.
        return job != null && job.getUuid().equals(jobId) && !isStarted() && !isInTransit();
    }

    /**
     * Takes the member off the crew without the checks of remove, for a member who has neither
     * worked nor travelled.
     */
    public void deselect() {
        // Only sets the removed bit, leaving code and other flags alone, and stamps the current
        // time rather than a caller's timestamp.
        state.stateFlags |= 8;
        state.timestamp = DateUtils.toEpochSeconds(DateUtils.today());
    }

    public void complete(long timestamp) throws Exceptions.CrewMemberCantBeCompletedException {
        if (!canComplete()) {
            throw new Exceptions.CrewMemberCantBeCompletedException();
        }
        // completing a member that never started marks them as a no-show
        if (isScheduled()) {
            state.stateCode = 5;
        } else {
            state.stateCode = 4;
        }
        state.timestamp = timestamp;

        // endedAt keeps the latest completion time seen.
        updateEndedAt(timestamp);
    }

    public void decline(long timestamp) throws Exceptions.CrewMemberCantBeDeclinedException {
        if (!canDecline()) {
            throw new Exceptions.CrewMemberCantBeDeclinedException();
        }
        // Only the declined bit changes; the state code stays as it was.
        state.stateFlags |= 2;
        state.timestamp = timestamp;
    }

    /**
     * Same rules as canStartTravel, but the permission for travelling from the started state is
     * supplied by the caller.
     */
    public boolean canStartTravelWithPermission(boolean canStartTravel) {
        return !isNoShow() && !hasDeclined() && !isRemoved() && !isInTransit()
                && (isScheduled() || isPaused() || isDone() || isStarted() && canStartTravel);
    }

    /**
     * Ends the open leg. For example, travelStartedAt 1000, endTravel(1600) and a null total give
     * 0 + 600 = 600, and a later leg of 200 makes it 800. travelStartedAt goes back to 0
     * afterwards.
     */
    public void endTravel(long timestamp) throws Exceptions.CrewMemberCantEndTravellingException {
        if (!isInTransit()) {
            throw new Exceptions.CrewMemberCantEndTravellingException();
        }
        state.stateFlags &= ~0x10;
        state.timestamp = timestamp;
        if (travelledMillis == null) {
            travelledMillis = 0l;
        }
        travelledMillis += (timestamp - travelStartedAt);
        travelStartedAt = 0;
    }

    public void pause(long timestamp) throws Exceptions.CrewMemberCantBePausedException {
        if (!canPause()) {
            throw new Exceptions.CrewMemberCantBePausedException();
        }
        state.stateCode = 3;
        state.timestamp = timestamp;

        // pausedAt keeps the latest pause time.
        updatePausedAt(timestamp);
    }

    @Override
    public int compareTo(CrewMember another) {
        String currentUserId = FAApplication.getSettings().getUserUuid();
        if (currentUserId.equals(userId)) {
            return -1000;
        } else if (another.getUserId().equals(currentUserId)) {
            return 1000;
        }
        if (getUser() != null && another.getUser() != null) {
            return this.getUser().compareTo(another.getUser());
        }
        return 0;
    }

    /**
     * The canRemove check applies only when removing; clearing the removed bit is always allowed
     * and is still stamped.
     */
    public void remove(boolean removed, long timestamp) throws Exceptions.CrewMemberCantBeRemovedException {
        if (removed && !canRemove()) {
            throw new Exceptions.CrewMemberCantBeRemovedException();
        }

        if (removed) {
            state.stateFlags |= 8;
        } else {
            state.stateFlags &= ~8;
        }
        state.timestamp = timestamp;
    }

    /**
     * Returns null for an empty list and otherwise the sum of each line's minutes, for example 30
     * and 45 giving 75; the list itself must not be null.
     */
    public Long sumLaborCost(List<LaborLine> laborLines) {
        if (laborLines.size() == 0) {
            return null;
        }
        Long total = (long) 0;
        for (LaborLine laborLine : laborLines) {
            total += laborLine.getMinutes();
        }
        return total;
    }

    /**
     * canSchedule already covers removed members, so the extra test changes nothing. Zeroing the
     * flags clears declined, removed and in-transit together.
     */
    public void schedule(long timestamp) throws Exceptions.CrewMemberCantBeScheduledException {
        if (!canSchedule() && !isRemoved()) {
            throw new Exceptions.CrewMemberCantBeScheduledException();
        }
        state.stateCode = 1;
        state.timestamp = timestamp;
        scheduledAt = timestamp;
        state.stateFlags = 0;
    }

    public void startTravel(long timestamp, Job job) throws Exceptions.CrewMemberCantStartTravellingException {
        if (!canStartTravel(job)) {
            throw new Exceptions.CrewMemberCantStartTravellingException();
        }
        // A done member who starts travelling remembers that they had completed first.
        if (this.isDone()) {
            completedBeforeTravel = true;
        }
        state.stateFlags |= 0x10;
        state.timestamp = timestamp;
        travelStartedAt = timestamp;
    }

    /**
     * Identical to startTravel except for where the started-state permission comes from.
     */
    public void startTravelWithPermission(long timestamp, boolean canStartTravel) throws Exceptions.CrewMemberCantStartTravellingException {
        if (!canStartTravelWithPermission(canStartTravel)) {
            throw new Exceptions.CrewMemberCantStartTravellingException();
        }
        if (this.isDone()) {
            completedBeforeTravel = true;
        }
        state.stateFlags |= 0x10;
        state.timestamp = timestamp;
        travelStartedAt = timestamp;
    }

    @Override
    public String toString() {
        // Falls back to the raw userId when the user lookup returns null.
        User user = getUser();
        if (user != null) {
            return String.format(Locale.US, "<%s %s state: %s>", "CrewMember", user, state);
        } else {
            return String.format(Locale.US, "<%s %s state: %s>", "CrewMember", userId, state);
        }
    }

    public void start(long timestamp) throws Exceptions.CrewMemberCantBeStartedException {
        if (!canStart()) {
            throw new Exceptions.CrewMemberCantBeStartedException();
        }
        completedBeforeTravel = false;
        state.stateCode = 2;
        state.timestamp = timestamp;
        // startedAt keeps the earliest start, so restarting after a pause does not move it.
        updateStartedAt(timestamp);
    }

    public String getJobId() {
        return jobId;
    }

    public int getStateFlags() {
        return state.stateFlags;
    }

    public int getStateCode() {
        return state.stateCode;
    }

    public long getEndedAt() {
        return endedAt;
    }

    public long getPausedAt() {
        return pausedAt;
    }

    public long getStartedAt() {
        return startedAt;
    }

    /**
     * 0 means unset. For example, with startedAt 500, a call with 400 gives 400, and a later call
     * with 600 leaves it at 400.
     */
    public void updateStartedAt(long timestamp) {
        if (startedAt == 0 || timestamp < startedAt) {
            startedAt = timestamp;
        }
    }

    /**
     * Keeps the latest end time, with 0 meaning unset.
     */
    public void updateEndedAt(long timestamp) {
        if (endedAt == 0 || timestamp > endedAt) {
            endedAt = timestamp;
        }
    }

    /**
     * Keeps the latest pause time; the initial 0 is replaced by any positive timestamp.
     */
    public void updatePausedAt(long timestamp) {
        if (timestamp > pausedAt) {
            pausedAt = timestamp;
        }
    }

    public void undecline(long timestamp) throws Exceptions.CrewMemberCantBeUndeclinedException {
        if (!canUndecline()) {
            throw new Exceptions.CrewMemberCantBeUndeclinedException();
        }
        state.stateFlags &= ~2;
        state.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, jobId);
        ParcelUtils.writeString(dest, userId);
        ParcelUtils.writeBoolean(dest, useLocalStore);
        ParcelUtils.writeInt(dest, state.stateCode);
        ParcelUtils.writeInt(dest, state.stateFlags);
        ParcelUtils.writeLong(dest, state.timestamp);

        ParcelUtils.writeLong(dest, scheduledAt);
        ParcelUtils.writeLong(dest, startedAt);
        ParcelUtils.writeLong(dest, pausedAt);
        ParcelUtils.writeLong(dest, endedAt);
        ParcelUtils.writeLongObject(dest, travelledMillis);
        ParcelUtils.writeLong(dest, travelStartedAt);
        ParcelUtils.writeBoolean(dest, completedBeforeTravel);
    }

    public int getIconResId() {
        int iconResId = R.drawable.ic_job_crew_member_todo_circle;
        if (isInTransit()) {
            iconResId = R.drawable.ic_job_crew_member_travelling_circle;
        } else if (isRemoved() || isDone()) {
            iconResId = R.drawable.ic_job_crew_member_done_circle;
        } else if (isScheduled()) {
            iconResId = R.drawable.ic_job_crew_member_todo_circle;
        } else if (isStarted()) {
            iconResId = R.drawable.ic_job_crew_member_started_circle;
        } else if (isPaused()) {
            iconResId = R.drawable.ic_job_crew_member_paused_circle;
        } else if (isNoShow()) {
            iconResId = R.drawable.ic_job_crew_member_noshow_circle;
        }
        return iconResId;
    }
}
