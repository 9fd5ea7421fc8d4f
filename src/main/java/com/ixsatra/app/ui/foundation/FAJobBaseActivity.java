/*
 * An abstract activity base that drives a job's crew workflow: starting, pausing, travelling,
 * ending travel, completing and clocking out, with most actions saving the job to the job store
 * and then starting a sync. Click handlers act directly when only one crew member is involved (or
 * crew state control is on and the job is not assigned to the current user). Otherwise they launch
 * crew selection for a result, or show an action dialog whose buttons are keyed by an integer
 * code. onActivityResult dispatches on the same request codes to apply the returned crew's
 * changes. Completion spans several callbacks and shares state through currentJob, crewMembers,
 * deferredJob and clockOutPending. EventBus registration between onStart and onStop lets a sync
 * success refresh the selected job's view.
 */
package com.ixsatra.app.ui.foundation;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;

import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.clockedTimes.ClockedTimeListActivity;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.CicoDbStore;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.db.stores.TimeSlotDbStore;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.jobs.JobDetailsFragment;
import com.ixsatra.app.jobs.JobOverviewActivity;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.CrewMembersNewActivity;
import com.ixsatra.app.ui.SignatureNewActivity;
import com.ixsatra.app.ui.cells.JobListHeaderCell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.FAKotlinUtilsKt;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.SyncNotificationUtils;
import com.ixsatra.app.utils.SystemUtils;

import com.ixsatra.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import hirondelle.date4j.DateTime;

public abstract class FAJobBaseActivity extends FABaseActivity {

    /**
     * Set by onCompleteJobClicked, by promptJobStatus, by a successful sync and by reloadCurrentJob.
     * Dialog callbacks 41, 42 and 10 and showCannotCompleteMessage read it.
     */
    public Job currentJob;
    /**
     * Crew being completed. It is set by onCompleteJobClicked or by the request-17 result and read
     * by showCompletionDialog and completeJobForCrew. completeJobForCrew sets it to null after
     * saving, so every completion path has to fill it again before completing.
     */
    private ArrayList<CrewMember> crewMembers;
    /**
     * Job found by the code-103 negative button. While clockOutPending is set, completeJobForCrew
     * completes this job instead of its argument, then clears it instead of refreshing the view.
     */
    private Job deferredJob;
    /**
     * Captured at construction. Methods that call settings.getUserUuidOrMobile() read the value
     * at call time instead.
     */
    private String userUuid = FAApplication.getSettings().getUserUuidOrMobile();
    /**
     * Taken from the shared data stores once, at construction. The start and travel handlers read
     * it to decide whether to show a clock-in prompt.
     */
    private CicoDbStore cicoStore = FaDataStores.getInstance().timeEntryStore;
    /**
     * Set only by the code-103 negative button. completeJobForCrew clocks out after a successful
     * save when this is true, then resets it.
     */
    private boolean clockOutPending = false;

    /**
     * Chooses a completion prompt by comparing the size of the selected crew (this.crewMembers)
     * with counts taken over the job's active crew list. The counts test isBlocked against
     * currentJob, so currentJob should already hold this job.
     */
    private void showCompletionDialog(Job job) {
        ArrayList<CrewMember> crewMembers = job.getActiveCrewList();

        // Both counts leave out the construction-time userUuid, so their sum plus one equals the
        // active list size when the current user is on that list.
        int not_in_job = countCrewNotOnJob(crewMembers);
        int in_other_job = countOtherCrewOnJob(crewMembers);

        // Example: three selected members, and an active list of me plus two others (one blocked,
        // one not) gives 3 == 1 + 1 + 1, so code 41 is shown.
        boolean only_me_left = this.crewMembers.size() == not_in_job + in_other_job + 1;
        // True when the selected count equals the number of other members blocked on currentJob.
        // For example, two selected members with two others blocked.
        boolean everyone_busy = this.crewMembers.size() == in_other_job;

        if (only_me_left) {
            // Code 41: the positive button opens signature capture for result 10, and the negative
            // button completes without a signature.
            showActionDialog(R.array.choose_signer, true, 41);
        } else if (everyone_busy && not_in_job > 0 && job.isAssignedToCurrentUser()) {
            // Code 10 has the same buttons as 41 but uses the choose_signer_saved texts.
            showActionDialog(R.array.choose_signer_saved, true, 10);
        } else if (everyone_busy && !containsCurrentUser(this.crewMembers)) {
            // No prompt on this path: the selected crew is completed at once.
            completeJobForCrew(job);
        } else {
            showActionDialog(R.array.choose_signer, true, 10);
        }
    }

    /**
     * Opens the crew picker for a result. The request code picks the onActivityResult branch that
     * applies the returned "crew_members_uuids". The job uuid is taken from currentJob, not from
     * the selected job.
     */
    private void startCrewSelection(int request_code, String operation, String pause_reason) {
        Selected.refresh();
        Intent selectCrewMembers = new Intent(this, CrewMembersNewActivity.class);
        selectCrewMembers.putExtra("job_uuid", Job.uuidOf(this.currentJob));
        selectCrewMembers.putExtra("operation", operation);
        // Only the pause path (request 89) passes a reason.
        if (pause_reason != null) selectCrewMembers.putExtra("pause_reason", pause_reason);
        startActivityForResult(selectCrewMembers, request_code);
    }

    /**
     * Re-reads the job only to check that it still exists. If it is gone the screen is backed out
     * of. Otherwise the job passed in, not the re-read copy, goes to the detail fragment, and a
     * JOB_ACTION sync message is posted.
     */
    private void refreshJobView(Job job) {
        Job refreshedJob = dataStores.jobStore.get(job.getUuid());
        if (refreshedJob == null) {
            onBackPressed();
        } else {
            // The container may hold another fragment, in which case setJob is skipped.
            if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof JobDetailsFragment)
                ((JobDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).setJob(job);
            EventBus.getDefault().post(new SyncService.SyncMessage(FAConstants.SYNC_EVENT.JOB_ACTION));
        }
    }

    /**
     * Stores the job for the dialog callbacks. Without a signature, code 41 offers signature
     * capture, with texts chosen by hasCrewPendingOthers. With one, code 42 completes on the
     * positive button and only dismisses on the negative.
     */
    private void promptJobStatus(Job job) {
        currentJob = job;
        if (job.hasSignature() == false) {
            showActionDialog(
                    job.hasCrewPendingOthers() ? R.array.choose_signer_saved : R.array.choose_signer,
                    true,
                    41);
        } else {
            showActionDialog(
                    R.array.choose_crew_members,
                    true,
                    42);
        }
    }

    /**
     * Walks every slot (filter -1, newest start first) and ends the current user's travel on each
     * substate-16 slot's job, saving each job. If that job is the app's current job, it also
     * refreshes it. The first failure toasts and returns false, with no sync; jobs already saved
     * stay saved. Code 102 clocks out only on true.
     */
    private boolean endAllTravel() {
        String userUuid = settings.getUserUuidOrMobile();
        // The app's current job is dereferenced before the loop, so it must be set whenever this
        // runs.
        String jobUuid = FAApplication.getCurrentJob().getUuid();
        JobListHeaderCell.ORDER_BY orderBy = JobListHeaderCell.ORDER_BY.START_DATETIME;
        // The iterator is raw, so each element is cast to TimeSlot below.
        Iterator iterator = dataStores.timeSlotStore.getIterator(-1, TimeSlotDbStore.TimespanFilterSlots.ALL, orderBy.setDescending(true));
        while (iterator.hasNext()) {
            TimeSlot ts = (TimeSlot) iterator.next();
            // only time slots in substate 16 are ended here
            if (ts.getSubstate() == 16) {
                // The job of every matching slot is handled, not only the selected one.
                Job job = ts.getJob();
                try {
                    job.endTravel(userUuid);
                    dataStores.jobStore.save(job);
                    if (job.getUuid().equals(jobUuid)) {
                        refreshJobView(job);
                    }
                } catch (Exceptions.CrewMemberCantEndTravellingException e) {
                    CrashReporting.recordException(e);
                    Toast.makeText(this, R.string.crew_no_members, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        // The sync message and sync are sent once, after all slots are done.
        EventBus.getDefault().post(new SyncService.SyncMessage(FAConstants.SYNC_EVENT.JOB_ACTION));
        startSync(this, 3);
        return true;
    }

    /**
     * Refreshes Selected before reading it, so the job reflects the selection at call time.
     * Callers dereference the result straight away.
     */
    private Job getSelectedJob() {
        Selected.refresh();
        return Selected.selectedJob;
    }

    /**
     * Opens the overview of the given job, or of the selected job when it is null.
     */
    public void openSelectedJob(Job job) {
        if (job != null) {
            Selected.selectJob(job.getUuid());
        }
        startActivity(new Intent(this, JobOverviewActivity.class));
    }

    /**
     * Compares against the uuid read at call time, unlike the two count helpers below, which use
     * the construction-time userUuid.
     */
    private boolean containsCurrentUser(ArrayList<CrewMember> crewMembers) {
        String currentUserUuid = settings.getUserUuidOrMobile();
        for (CrewMember crewMember : crewMembers) {
            if (crewMember.getUserId().equals(currentUserUuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts members other than userUuid that are blocked with respect to currentJob rather than a
     * job argument.
     */
    private int countOtherCrewOnJob(ArrayList<CrewMember> crewMembers) {
        int count = 0;
        for (CrewMember crewMember : crewMembers) {
            if (crewMember.isBlocked(currentJob)) {
                if (crewMember.getUser().getUuid().equals(userUuid) == false) {
                    count++;
                }
            }
        }
        return count;
    }


    /**
     * Complement of countOtherCrewOnJob: it counts other members for which isBlocked(currentJob)
     * is false.
     */
    private int countCrewNotOnJob(ArrayList<CrewMember> crewMembers) {
        int count = 0;
        for (CrewMember crewMember : crewMembers) {
            if (crewMember.isBlocked(currentJob) == false) {
                if (crewMember.getUser().getUuid().equals(userUuid) == false) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * If crew state control is off or the job is assigned to the current user, every active member
     * that canPause is paused. Otherwise only the current user is. The save comes after the loop,
     * so any exception means no pause from this call is saved.
     */
    private void pauseJob(Job job, String pauseReason) {
        try {
            String startedByUuid = settings.getUserUuidOrMobile();
            // One timestamp shared by every member paused in this call.
            DateTime startDateTime = DateUtils.today();
            if (FAWorkflowPermissions.isCrewStateControlEnabled(job) == false || job.isAssignedToCurrentUser()) {
                for (CrewMember crewMember : job.getActiveCrew()) {
                    if (crewMember.canPause()) {
                        job.pauseWithReason(crewMember.getUserId(), pauseReason, startDateTime);
                    }
                }
            } else {
                job.pauseWithReason(startedByUuid, pauseReason, startDateTime);
            }
            dataStores.jobStore.save(job);
            startSync(this, 3);
            refreshJobView(job);
        } catch (Exceptions.JobCantBePausedException jcbpe) {
            CrashReporting.recordException(jcbpe);
            Toast.makeText(this, R.string.job_cannot_pause, Toast.LENGTH_SHORT).show();
        } catch (Exception fatal) {
            CrashReporting.recordException(fatal);
            Toast.makeText(this, R.string.job_cannot_travel, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pauses, for the current user, each active job in the filtered slots. The first failure
     * stops the loop with false, while jobs already saved stay saved.
     */
    private boolean pauseAllActiveJobs() {
        // Reads slots with filter 2, newest start first. A job is touched only when isActive holds
        // and the current user's crew entry canPause.
        JobListHeaderCell.ORDER_BY orderBy = JobListHeaderCell.ORDER_BY.START_DATETIME;
        Iterator iterator = dataStores.timeSlotStore.getIterator(2, TimeSlotDbStore.TimespanFilterSlots.ALL, orderBy.setDescending(true));

        while (iterator.hasNext()) {
            Job job = ((TimeSlot) iterator.next()).getJob();
            try {
                if (job.isActive()) {
                    CrewMember crew = job.getCrewMember(settings.getUserUuidOrMobile());
                    if (crew.canPause()) {
                        DateTime startDateTime = DateUtils.today();
                        // The clock-out reason string is used, and each job is saved as soon as it
                        // is paused.
                        job.pauseWithReason(settings.getUserUuidOrMobile(), getString(R.string.pause_reason_clock_out), startDateTime);
                        dataStores.jobStore.save(job);
                        if (job.getUuid().equals(job.getUuid())) {
                            refreshJobView(job);
                        }
                    }
                }
            } catch (Exceptions.JobCantBePausedException jcbpe) {
                CrashReporting.recordException(jcbpe);
                Toast.makeText(this, R.string.job_cannot_pause, Toast.LENGTH_SHORT).show();
                return false;
            } catch (Exception fatal) {
                CrashReporting.recordException(fatal);
                Toast.makeText(this, R.string.job_cannot_travel, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // The sync starts only after the whole loop succeeds.
        startSync(this, 3);
        return true;
    }

    /**
     * Begins travel for the first active crew member only, then saves, broadcasts JobUpdated,
     * refreshes and syncs. Exceptions go to the caller: onBeginTravelClicked or the code-100/101
     * callbacks.
     */
    private void beginJobForSingleCrew(Job job) throws Exception {
        job.beginTravel(job.getActiveCrew().get(0).getUserId());
        dataStores.jobStore.save(job);
        new FAActivity.JobUpdated(job).broadcast();
        refreshJobView(job);
        startSync(this, 3);
    }

    /**
     * The first crew entry decides whether travel is ended first, but endTravelAt and startJob
     * both use the current user's uuid. Example: a single member in transit has travel ended and
     * the job started at the same instant. crewlist must not be empty.
     */
    private void startJobForCrew(List<CrewMember> crewlist, Job newJob)
            throws Exceptions.CrewMemberCantEndTravellingException, Exceptions.JobCantBeStartedException {
        String startedByUuid = settings.getUserUuidOrMobile();
        DateTime startDateTime = DateUtils.today();
        if (crewlist.get(0).isInTransit()) {
            newJob.endTravelAt(startedByUuid, startDateTime);
        }
        newJob.startJob(startedByUuid, startDateTime);
        dataStores.jobStore.save(newJob);
        startSync(this, 3);
        refreshJobView(newJob);
    }

    /**
     * The array holds title at [0] and message at [1], with optional cancel and OK labels at [2]
     * and [3]. The job is captured when the dialog is built, not when OK is pressed.
     */
    private void showPauseReasonDialog(int arrayResourceId) {
        final Job job = getSelectedJob();
        final String[] options = getResources().getStringArray(arrayResourceId);
        String ok = options.length > 3 ? options[3] : getString(R.string.button_ok);
        String cancel = options.length > 2 ? options[2] : getString(R.string.button_cancel);
        final EditText input;
        Builder dialogBuilder = new Builder(this);
        dialogBuilder.setTitle(options[0]);
        dialogBuilder.setMessage(options[1]);
        View inflatdView = LayoutInflater.from(this).inflate(R.layout.user_input_dialog_box, null);
        input = inflatdView.findViewById(R.id.user_input);
        dialogBuilder.setView(inflatdView);
        dialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String pauseReason = input.getText().toString();
                try {
                    // Same single-crew rule as start and travel: pause directly, or pick the crew
                    // through request 89, carrying the typed reason.
                    if (job.getActiveCrew().size() == 1 || (FAWorkflowPermissions.isCrewStateControlEnabled(job) && job.isAssignedToCurrentUser() == false)) {
                        pauseJob(job, pauseReason);
                    } else {
                        startCrewSelection(89, "pause", pauseReason);
                    }
                } catch (Exception e) {
                    // A timestamp key is recorded with the exception so the crash report carries
                    // the time of failure.
                    CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
                    CrashReporting.recordException(e);
                    Toast.makeText(getApplicationContext(), R.string.job_cannot_travel, Toast.LENGTH_SHORT).show();
                }

            }
        });
        dialogBuilder.setNegativeButton(cancel, null);  // dismiss dialog
        AlertDialog dialog = dialogBuilder.create();
        if (dialog != null) {
            // The keyboard opens with the dialog so the reason can be typed at once.
            int mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
            dialog.getWindow().setSoftInputMode(mode);
            dialog.show();
        }
    }

    /**
     * An empty list posts nothing. Callers leave the current user out, so only other members'
     * names are joined with ", " into the body.
     */
    protected void showCrewSyncNotification(List<String> crewNames) {
        if (crewNames.size() > 0) {
            String heading = getString(R.string.sync_pending_heading);
            String displayNames = TextUtils.join(", ", crewNames);
            String body = getString(R.string.sync_pending_body, displayNames);
            SyncNotificationUtils.showNotification(getApplicationContext(), SyncNotificationUtils.defaultNotificationId, heading, body, false, R.drawable.ic_notification);
        }
    }

    /**
     * Checks run in this order: a lock without crew state control shows sync_pending; a flagged or
     * completed job shows a toast; then the single-crew path or crew selection runs. Each of the
     * last two is gated by a clock-in prompt when CICO is on and the user is not clocked in.
     */
    public void onStartJobClicked() {
        final Job job = getSelectedJob();
        if (job.isLockedForCurrentUser() && !FAWorkflowPermissions.isCrewStateControlEnabled(job)) {
            showActionDialog(R.array.sync_pending, false, 0);
        } else {
            if (job.isSubstateFlagged() || job.isCompleted()) {
                Toast.makeText(this, R.string.job_cannot_start, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    List<CrewMember> crewlist = job.getActiveCrew();
                    boolean usingCico = FAApplication.getSettings().isCicoEnabled();
                    if (crewlist.size() == 1 || (FAWorkflowPermissions.isCrewStateControlEnabled(job) && job.isAssignedToCurrentUser() == false)) {
                        if (usingCico && !cicoStore.isClockedIn()) {
                            // Code 98: the positive button starts the job and then clocks in, and
                            // the negative button dismisses.
                            showActionDialog(R.array.prompt_clock_in_start, true, 98);
                        } else {
                            startJobForCrew(crewlist, job);
                        }
                    } else {
                        if (usingCico && !cicoStore.isClockedIn()) {
                            // Code 99: the positive button starts for the active crew and clocks
                            // in. The options[4] button opens crew selection without clocking in.
                            // The neutral button cancels.
                            showActionDialog(R.array.prompt_clock_in_crew_start, true, 99);
                        } else {
                            startCrewSelection(86, "start", null);
                        }
                    }
                } catch (Exceptions.JobCantBeStartedException cbs) {
                    cbs.printStackTrace();
                    CrashReporting.recordException(cbs);
                    Toast.makeText(this, R.string.job_cannot_start, Toast.LENGTH_SHORT).show();
                } catch (Exception fatal) {
                    fatal.printStackTrace();
                    CrashReporting.recordException(fatal);
                    Toast.makeText(this, R.string.job_cannot_travel, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * On the single-crew path, the first member is paused with the default reason when started,
     * before travel begins. Multi-crew uses request 90, or the code-101 prompt when clock-in is
     * needed.
     */
    public void onBeginTravelClicked() {
        final Job job = getSelectedJob();
        try {
            List<CrewMember> crewlist = job.getActiveCrew();
            boolean usingCico = FAApplication.getSettings().isCicoEnabled();
            if (crewlist.size() == 1 || (FAWorkflowPermissions.isCrewStateControlEnabled(job) && !job.isAssignedToCurrentUser())) {
                if (crewlist.get(0).isStarted()) {
                    String startedByUuid = settings.getUserUuidOrMobile();
                    DateTime startDateTime = DateUtils.today();
                    String pauseReason = getResources().getString(R.string.pause_reason_default);
                    // This pause stays in memory until beginJobForSingleCrew saves. On the prompt
                    // path, the code-100 callback fetches the job again through getSelectedJob.
                    job.pauseWithReason(startedByUuid, pauseReason, startDateTime);
                }
                if (usingCico && !cicoStore.isClockedIn()) {
                    showActionDialog(R.array.prompt_clock_in_travel, true, 100);
                } else {
                    beginJobForSingleCrew(job);
                }
            } else {
                if (usingCico && !cicoStore.isClockedIn()) {
                    showActionDialog(R.array.prompt_clock_in_crew_travel, true, 101);
                } else {
                    startCrewSelection(90, "begin_travel", null);
                }
            }
        } catch (Exceptions.CrewMemberCantStartTravellingException cbst) {
            CrashReporting.recordException(cbst);
            Toast.makeText(this, R.string.crew_no_members, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The store method takes the entry kind as a string: "clockin" here, and "clockout" at every
     * clock-out site.
     */
    public void clockIn() {
        dataStores.timeEntryStore.clockIn("clockin");
    }

    // JOB STATUS METHODS
    public void onClockOutClicked() {
        boolean hasJobsStarted = dataStores.timeSlotStore.hasStateTwo();
        boolean hasJobsInTransit = dataStores.timeSlotStore.hasSubstate16();
        boolean severalJobsRunning = dataStores.timeSlotStore.getStateTwoCount() + dataStores.timeSlotStore.getSubstate16Count() > 1;
        if (severalJobsRunning) {
            showActionDialog(R.array.open_time_slots, false, 0);
        } else if (hasJobsInTransit) {
            Job pausableStartedJob = FAKotlinUtilsKt.findFirstJobWithStateSixteen();
            // A missing job, a job assigned to the current user, or a current user who is not
            // blocked all get the confirmation. Only a blocked user on someone else's job clocks
            // out directly.
            if (pausableStartedJob == null || (pausableStartedJob.isAssignedToCurrentUser() || pausableStartedJob.getCrewMember(settings.getUserUuidOrMobile()).isBlocked(pausableStartedJob) == false)) {
                showActionDialog(R.array.confirm_clock_out, true, 102);
            } else {
                clockOut();
            }
        } else if (hasJobsStarted) {
            Job completableInTransitJob = FAKotlinUtilsKt.findFirstJobWithStateTwo();
            // Same rule as above for the state-two job, leading to code 103, whose buttons pause
            // all jobs, complete one, or cancel.
            if (completableInTransitJob == null || (completableInTransitJob.isAssignedToCurrentUser() || completableInTransitJob.getCrewMember(settings.getUserUuidOrMobile()).isBlocked(completableInTransitJob) == false)) {
                showActionDialog(R.array.confirm_pause_all_jobs, true, 103);
            } else {
                clockOut();
            }
        } else {
            dataStores.timeEntryStore.clockIn("clockout");
        }
    }

    /**
     * A null argument falls back to the selected job. An empty active crew list does nothing.
     */
    public void onCompleteJobClicked(Job job) {
        if (job == null) {
            job = getSelectedJob();
        }
        currentJob = job;
        ArrayList<CrewMember> crewmembers = job.getActiveCrewList();
        ArrayList<String> crewNames = new ArrayList<>();
        for (CrewMember crewMember : crewmembers) {
            crewNames.add(crewMember.getUserId());
        }
        if (crewmembers.size() > 0) {
            // Under crew state control on a job not assigned to the current user, only the current
            // user's crew entry is completed, without a prompt.
            if (FAWorkflowPermissions.isCrewStateControlEnabled(job) && !job.isAssignedToCurrentUser()) {
                // A job that cannot be modified, or that has active accomplished entries, is not
                // completed. showCannotCompleteMessage tells which case applies.
                if (!job.canBeModified() || job.getActiveAccomplished().size() > 0) {
                    showCannotCompleteMessage();
                } else {
                    CrewMember currentCrewMember = job.getCrewMember(userUuid);
                    this.crewMembers = new ArrayList<>();
                    this.crewMembers.add(currentCrewMember);
                    completeJobForCrew(job);
                }
            } else if (crewmembers.size() == 1 && job.getActiveCrew().size() == 1) {
                if (!job.canBeModified() || job.getActiveAccomplished().size() > 0) {
                    showCannotCompleteMessage();
                } else {
                    this.crewMembers = crewmembers;
                    promptJobStatus(job);
                }
            } else {
                // START ACTIVITY FOR RESULT
                startCrewSelection(17, "complete", null);
            }
        }
    }


    /**
     * Completes each member of crewMembers that canBeCompleted or is in transit, ending travel
     * first at the same time. The first failure shows clock_out_failed and returns before the
     * save, leaving crewMembers, deferredJob and clockOutPending unchanged.
     */
    protected void completeJobForCrew(Job job) {
        if (deferredJob != null && clockOutPending) {
            job = deferredJob;
        }
        if (job == null) {
            Toast.makeText(this, getString(R.string.job_cannot_complete), Toast.LENGTH_LONG).show();
            return;
        }
        DateTime now = DateUtils.today();
        List<String> crewNames = new ArrayList<>();
        boolean itsMe = false;
        // crewMembers is iterated directly, so one of its setters must run before this method.
        for (CrewMember crewMember : crewMembers) {
            String uuid = crewMember.getUserId();
            if (job.canBeCompleted(uuid) || crewMember.isInTransit()) {
                try {
                    if (crewMember.isInTransit()) {
                        job.endTravelAt(uuid, now);
                    }
                    job.completeFor(uuid, now);
                    // Only members other than the current user are named in the notification, and
                    // itsMe marks the current user's own completion.
                    if (crewMember.getUserId().equals(settings.getUserUuidOrMobile()))
                        itsMe = true;
                    else
                        crewNames.add(crewMember.getUser().getUserName());
                } catch (Exceptions.CrewMemberCantEndTravellingException exception) {
                    CrashReporting.recordException(exception);
                    showActionDialog(R.array.clock_out_failed, false, 0);
                    return;
                } catch (Exceptions.JobCantBeCompletedException exception) {
                    CrashReporting.recordException(exception);
                    showActionDialog(R.array.clock_out_failed, false, 0);
                    return;
                }
            }
        }
        dataStores.jobStore.save(job);
        // A deferred clock-out runs only after the job has been saved.
        if (clockOutPending) {
            dataStores.timeEntryStore.clockIn("clockout");
            clockOutPending = false;
        }
        crewMembers = null;
        showCrewSyncNotification(crewNames);
        startSync(this, 3);
        // On the deferred path the view is not refreshed and deferredJob is cleared, so the next
        // completion uses its argument again.
        if (deferredJob == null)
            refreshJobView(job);
        else deferredJob = null;

        // Example: the current user completes their last running job and both counts sum to 0, so
        // code 104 is shown; its negative button clocks out.
        if (itsMe && settings.isCicoEnabled() && dataStores.timeEntryStore.isClockedIn() && dataStores.timeSlotStore.getSubstate16Count() + dataStores.timeSlotStore.getStateTwoCount() == 0) {
            showActionDialog(R.array.confirm_self_clocked, true, 104);
        }
    }

    /**
     * Single-crew path: ends travel for the first active member, saves, refreshes and syncs. If
     * that member is the current user, CICO is on and clocked in, and no slot is running, code 104
     * is offered. Multi-crew uses request 91.
     */
    public void onEndTravelClicked() {
        final Job job = getSelectedJob();
        try {
            List<CrewMember> crewlist = job.getActiveCrew();
            if (crewlist.size() == 1 || (FAWorkflowPermissions.isCrewStateControlEnabled(job) && job.isAssignedToCurrentUser() == false)) {
                job.endTravel(crewlist.get(0).getUserId());
                dataStores.jobStore.save(job);
                refreshJobView(job);
                startSync(this, 3);
                if (settings.getUserUuidOrMobile().equals(crewlist.get(0).getUserId()) &&
                        settings.isCicoEnabled() && dataStores.timeEntryStore.isClockedIn() &&
                        dataStores.timeSlotStore.getStateTwoCount() + dataStores.timeSlotStore.getSubstate16Count() == 0) {
                    showActionDialog(R.array.confirm_self_only, true, 104);
                }
            } else {
                startCrewSelection(91, "end_travel", null);
            }
        } catch (Exceptions.CrewMemberCantEndTravellingException e) {
            CrashReporting.recordException(e);
            Toast.makeText(this, R.string.crew_no_members, Toast.LENGTH_SHORT).show();
        }
    }


    // MISCELLANEOUS METHODS

    public void showClockedTimeList() {
        Intent intent = new Intent(getApplicationContext(), ClockedTimeListActivity.class);
        startActivity(intent);
    }

    /**
     * Reads currentJob, so it must be set. The checks run in order: lock without crew state
     * control, then accomplished warnings, then a plain toast.
     */
    public void showCannotCompleteMessage() {
        if (currentJob.isLockedForCurrentUser() && !FAWorkflowPermissions.isCrewStateControlEnabled(currentJob)) {
            showActionDialog(R.array.sync_pending, false, 0);
        } else if (currentJob.getActiveAccomplished().size() > 0) {
            showActionDialog(R.array.job_has_warnings, false, 0);
        } else {
            Toast.makeText(this, R.string.job_cannot_complete, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The job comes from Selected at result time, not from currentJob. Every branch acts only on
     * RESULT_OK, and super is called after all of them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Selected.refresh();
        Job job = Selected.selectedJob;
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Only currentJob is reloaded, for later dialogs. Completion runs on the
                    // selected job read above.
                    reloadCurrentJob();
                    completeJobForCrew(job);
                } catch (Exception e) {
                    CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
                    CrashReporting.recordException(e);
                    Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 89) {
            if (resultCode == Activity.RESULT_OK) {
                String pauseReason = intent.getStringExtra("pause_reason");
                ArrayList<String> crewMembersUuid = intent.getStringArrayListExtra("crew_members_uuids");
                ArrayList<String> crewNames = new ArrayList<>();
                try {
                    // Pauses each returned member through pause without an explicit time. The
                    // first failure shows a toast and skips the save.
                    for (String crewMemberUuid : crewMembersUuid) {
                        CrewMember crewMember = job.getCrewMember(crewMemberUuid);
                        job.pause(crewMember.getUserId(), pauseReason);
                        if (crewMemberUuid.equals(settings.getUserUuidOrMobile()) == false) {
                            crewNames.add(crewMember.getUser().getUserName());
                        }
                    }
                    dataStores.jobStore.save(job);
                    refreshJobView(job);
                    showCrewSyncNotification(crewNames);
                    startSync(this, 3);
                } catch (Exceptions.JobCantBePausedException jcbpe) {
                    CrashReporting.recordException(jcbpe);
                    Toast.makeText(this, R.string.job_cannot_pause, Toast.LENGTH_SHORT).show();
                }

            }
        } else if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> crewMembersUuid = intent.getStringArrayListExtra("crew_members_uuids");
                // Rebuilt on every OK result, even when the job is null and the list stays empty.
                this.crewMembers = new ArrayList<>();
                if (job != null) {
                    for (String crewMemberUuid : crewMembersUuid) {
                        CrewMember crewMember = job.getCrewMember(crewMemberUuid);
                        crewMembers.add(crewMember);
                    }
                    for (CrewMember crewMember : crewMembers) {
                        // If any chosen member has accomplished entries referencing them, the
                        // whole completion is stopped.
                        if (job.hasAccomplishedWithRef(crewMember.getUserId())) {
                            showCannotCompleteMessage();
                            return;
                        }
                    }
                    // A signed job completes at once. Otherwise showCompletionDialog picks the
                    // signer prompt.
                    if (job.hasSignature()) {
                        completeJobForCrew(job);
                    } else {
                        showCompletionDialog(job);
                    }
                }
            }
        } else if (requestCode == 86) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> crewMembersUuid = intent.getStringArrayListExtra("crew_members_uuids");
                ArrayList<String> crewNames = new ArrayList<>();
                try {
                    for (String crewMemberUuid : crewMembersUuid) {
                        // Each member gets its own timestamp, taken inside the loop.
                        DateTime now = DateUtils.today();
                        CrewMember crew = job.getCrewMember(crewMemberUuid);
                        if (crew.isInTransit()) {
                            job.endTravelAt(crewMemberUuid, now);
                        }
                        job.startJob(crewMemberUuid, now);
                        if (crewMemberUuid.equals(settings.getUserUuidOrMobile())
                                && settings.isCicoEnabled() && dataStores.timeEntryStore.isClockedIn() == false) {
                            // The current user is clocked in inside the loop, before the save, so
                            // a later failure still leaves the clock-in recorded.
                            clockIn();
                        }
                        if (crewMemberUuid.equals(settings.getUserUuidOrMobile()) == false) {
                            crewNames.add(crew.getUser().getUserName());
                        }
                    }
                    dataStores.jobStore.save(job);
                    refreshJobView(job);
                    showCrewSyncNotification(crewNames);
                    startSync(this, 3);
                } catch (Exceptions.JobCantBeStartedException e) {
                    CrashReporting.recordException(e);
                    Toast.makeText(this, R.string.job_cannot_start, Toast.LENGTH_SHORT).show();
                } catch (Exceptions.CrewMemberCantEndTravellingException ex) {
                    CrashReporting.recordException(ex);
                    Toast.makeText(this, R.string.crew_cannot_pause, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 90) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> crewMembersUuid = intent.getStringArrayListExtra("crew_members_uuids");
                ArrayList<String> crewNames = new ArrayList<>();
                try {
                    for (String crewMemberUuid : crewMembersUuid) {
                        // A started member is paused with the default reason before travel begins,
                        // and the current user is clocked in first if needed.
                        if (job.getCrewMap().get(crewMemberUuid).isStarted()) {
                            DateTime now = DateUtils.today();
                            String pauseReason = getResources().getString(R.string.pause_reason_default);
                            job.pauseWithReason(crewMemberUuid, pauseReason, now);
                        }
                        if (crewMemberUuid.equals(settings.getUserUuidOrMobile()) == false) {
                            crewNames.add(job.getCrewMember(crewMemberUuid).getUser().getUserName());
                        }
                        if (crewMemberUuid.equals(settings.getUserUuidOrMobile())
                                && settings.isCicoEnabled() && dataStores.timeEntryStore.isClockedIn() == false) {
                            clockIn();
                        }
                        job.beginTravel(crewMemberUuid);

                    }
                    dataStores.jobStore.save(job);
                    refreshJobView(job);
                    showCrewSyncNotification(crewNames);
                    startSync(this, 3);
                } catch (Exceptions.CrewMemberCantStartTravellingException e) {
                    CrashReporting.recordException(e);
                    Toast.makeText(this, R.string.crew_no_members, Toast.LENGTH_SHORT).show();
                } catch (Exceptions.JobCantBePausedException jcbp) {
                    // A pause failure is only printed: the job is not saved and no message shows.
                    jcbp.printStackTrace();
                }
            }
        } else if (requestCode == 91) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> crewMembersUuid = intent.getStringArrayListExtra("crew_members_uuids");
                ArrayList<String> crewNames = new ArrayList<>();
                try {
                    for (String crewMemberUuid : crewMembersUuid) {
                        // The first member whose travel cannot end stops the loop, and nothing is
                        // saved.
                        job.endTravel(crewMemberUuid);
                        if (crewMemberUuid.equals(settings.getUserUuidOrMobile()) == false) {
                            crewNames.add(job.getCrewMember(crewMemberUuid).getUser().getUserName());
                        }

                    }
                    dataStores.jobStore.save(job);
                    refreshJobView(job);
                    showCrewSyncNotification(crewNames);
                    startSync(this, 3);
                } catch (Exceptions.CrewMemberCantEndTravellingException e) {
                    CrashReporting.recordException(e);
                    Toast.makeText(this, R.string.crew_cannot_pause, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Called after every branch so the base activity still receives the result.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rotation lock is applied only on API level 24 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            SystemUtils.lockOrientationToRotation(this);
    }

    /**
     * Handles only SYNC_SUCCESS, on the main thread because it touches views. It replaces
     * currentJob with the selected job, so later dialog callbacks read the synced copy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncService.SyncMessage syncMessage) {
        switch (syncMessage.event) {
            case SYNC_SUCCESS:
                Selected.refresh();
                currentJob = Selected.selectedJob;
                if (currentJob != null) {
                    refreshJobView(currentJob);
                }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart is paired with unregistration in onStop, so events arrive only
        // while the activity is started. EventBus throws if an object is registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onPauseClicked() {
        final Job job = getSelectedJob();
        // Rate of the current user's crew entry, compared with 2 below.
        int crewInState = job.getCrewMemberRate(FAApplication.getSettings().getUserUuidOrMobile(), false);

        // && binds tighter than ||, so this reads as canBeResumed, or (rate 2 and crew state
        // control on).
        if (job.canBeResumed() || crewInState == 2 && FAWorkflowPermissions.isCrewStateControlEnabled(job)) {
            showPauseReasonDialog(R.array.pause_reason);
        } else if (job.isLockedForCurrentUser()) {
            showActionDialog(R.array.sync_pending, false, 0);
        } else {
            Toast.makeText(this, R.string.job_cannot_pause, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The array holds title [0], message [1], negative or neutral label [2] and positive label
     * [3]. Codes 99, 101 and 103 read options[4] with no length check, so their arrays need five
     * entries. Without showNegative the positive button only dismisses.
     */
    public void showActionDialog(int messagesArrayResourceId, boolean showNegative, final int callbackRequestCode) {
        String[] options = getResources().getStringArray(messagesArrayResourceId);
        Builder alertBuilder = new Builder(this);
        alertBuilder.setTitle(options[0]);
        alertBuilder.setMessage(options[1]);
        String positiveButton = options.length > 3 ? options[3] : getString(R.string.button_ok);

        alertBuilder.setPositiveButton(positiveButton, !showNegative ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Code 42 completes currentJob, with crewMembers as set by onCompleteJobClicked.
                if (callbackRequestCode == 42) {
                    try {
                        completeJobForCrew(currentJob);
                    } catch (Exception e) {
                        CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
                        CrashReporting.recordException(e);
                        Toast.makeText(getApplicationContext(), R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
                    }
                } else if (callbackRequestCode == 41
                        || callbackRequestCode == 10) {
                    // Codes 41 and 10 open signature capture for request 10. On OK,
                    // onActivityResult completes the job.
                    Intent confirmCompletion = new Intent(getApplicationContext(), SignatureNewActivity.class);
                    confirmCompletion.putExtra("job_uuid", Job.uuidOf(currentJob));
                    confirmCompletion.putExtra("is_presignature", false);
                    startActivityForResult(confirmCompletion, 10);
                } else if (callbackRequestCode == 98 || callbackRequestCode == 99 || callbackRequestCode == 105) {
                    // Codes 98, 99 and 105 start the job for the active crew and then clock in.
                    // Failures are only printed.
                    Job job = getSelectedJob();
                    List<CrewMember> crewlist = job.getActiveCrew();
                    try {
                        startJobForCrew(crewlist, job);
                        clockIn();
                    } catch (Exceptions.CrewMemberCantEndTravellingException ex) {
                        ex.printStackTrace();
                    } catch (Exceptions.JobCantBeStartedException e) {
                        e.printStackTrace();
                    }
                } else if (callbackRequestCode == 100 || callbackRequestCode == 101) {
                    // Codes 100 and 101 begin travel for the first active member and then clock
                    // in.
                    Job current = getSelectedJob();
                    try {
                        beginJobForSingleCrew(current);
                        clockIn();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (callbackRequestCode == 102) {
                    // Clocks out only if every substate-16 slot had its travel ended.
                    if (endAllTravel()) {
                        dataStores.timeEntryStore.clockIn("clockout");
                    }
                } else if (callbackRequestCode == 103) {
                    // Clocks out only if every active job was paused.
                    if (pauseAllActiveJobs()) {
                        dataStores.timeEntryStore.clockIn("clockout");
                    }
                }
            }
        });


        if (showNegative) {
            String negativeButton = (options.length > 2) ? options[2] : getString(R.string.button_cancel);
            // For these codes the negative button only dismisses.
            if (callbackRequestCode == 42
                    || callbackRequestCode == 98
                    || callbackRequestCode == 100
                    || callbackRequestCode == 102) {

                alertBuilder.setNegativeButton(negativeButton, null);  // dismiss dialog
            } else if (callbackRequestCode == 41
                    || callbackRequestCode == 10) {

                // For codes 41 and 10 the negative button completes currentJob without a
                // signature.
                alertBuilder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        completeJobForCrew(currentJob);
                    }
                });
            } else if (callbackRequestCode == 99) {
                // Opens crew selection for a start, labelled by options[4]. Request 86 clocks in
                // the current user only when they are among the chosen crew.
                alertBuilder.setNegativeButton(options[4], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startCrewSelection(86, "start", null);
                    }
                });
            } else if (callbackRequestCode == 101) {
                alertBuilder.setNegativeButton(options[4], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens crew selection for travel, labelled by options[4]; request 90
                        // handles the clock-in in the same way.
                        startCrewSelection(90, "begin_travel", null);
                    }
                });
            } else if (callbackRequestCode == 103) {
                alertBuilder.setNegativeButton(options[4], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Marks the clock-out so that completeJobForCrew, reached now or later
                        // through the request-17 result, completes deferredJob and then clocks
                        // out. If no job is found, the flag stays set until a later completion.
                        clockOutPending = true;
                        deferredJob = FAKotlinUtilsKt.findFirstJobWithStateTwo();
                        if (deferredJob != null)
                            onCompleteJobClicked(deferredJob);
                    }
                });

            } else if (callbackRequestCode == 104) {
                alertBuilder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Code 104 clocks out only through this button; the positive button has no
                        // branch for 104.
                        dataStores.timeEntryStore.clockIn("clockout");
                    }
                });
            }
        }
        // A neutral cancel button, labelled from options[2], is added for these codes even when
        // showNegative is false.
        if (callbackRequestCode == 99
                || callbackRequestCode == 101
                || callbackRequestCode == 103
                || callbackRequestCode == 105) {
            String negativeButton = options.length > 2 ? options[2] : getString(R.string.button_cancel);
            alertBuilder.setNeutralButton(negativeButton, null);
        }
        Dialog alert = alertBuilder.create();
        if (alert != null)
            alert.show();
    }

    /**
     * currentJob must already be set. The store copy replaces it and may be null when the job is
     * gone, a case that refreshJobView also checks for.
     */
    public void reloadCurrentJob() {
        currentJob = dataStores.jobStore.get(currentJob.getUuid());
    }

    /**
     * Clocks out through the same store call, with "clockout", that the other clock-out sites use.
     */
    protected void clockOut() {
        dataStores.timeEntryStore.clockIn("clockout");
    }
}
