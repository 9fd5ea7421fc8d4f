package com.ixsatra.app.jobs;

import android.content.Intent;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.ui.CrewMembersReassignTaskActivity;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.Popup;

import java.util.Objects;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;

/**
 * Controller for task (accomplished item) operations on jobs.
 * Handles task assignment, unassignment, and permission checking.
 */
public final class AccomplishedController {

    /**
     * Singleton instance of the AccomplishedController.
     */
    public static final AccomplishedController instance = new AccomplishedController();

    /**
     * Private constructor; use the singleton instance.
     */
    private AccomplishedController() {
    }

    /**
     * Assigns the current user to a task (accomplished item).
     * Logs the action for analytics and updates the task.
     * 
     * @param job The job containing the task
     * @param accomplished The task to assign to the current user
     * @param faActivity The activity context for UI interactions
     */
    public void assignMyself(Job job, Accomplished accomplished, FAActivity faActivity) {
        // Log the action for analytics tracking
        AnalyticSingleton.INSTANCE.logEvent(Actions.ASSIGN_MYSELF_TO_TASK);

        // Check if job is in a state that allows task assignment
        if (!job.isPaused() && !job.isActive() && !job.isNotStarted())
            new Popup(R.string.must_start_job).broadcast();
        else {
            // Assign the task to the current user
            FaDataStores.getInstance().accomplishedStore.saveWithCurrentOwner(accomplished);
            // Sync is requested only on the path that changed the store. The rejected path shows a
            // popup and leaves the task untouched, but the analytics event above is logged either
            // way. Mode 3 is the same value unassign passes.
            faActivity.requestSyncWithMode(faActivity, 3);
        }
    }

    /**
     * Determines if the current user can edit a task (accomplished item).
     * Checks various conditions including:
     * 1. If user is assigned to job
     * 2. If task is removable
     * 3. If permissions allow task removal
     * 4. If user owns the task
     * 
     * @param job The job containing the task
     * @param accomplished The task to check permissions for
     * @return true if user has permission to edit the task, false otherwise
     */
    public boolean canEdit(Job job, Accomplished accomplished)  {
        // Either branch grants edit. The first needs the workflow permission canRemoveTasks plus
        // one of three job or task conditions. The second ignores that permission for tasks owned
        // by the current user, when the task is assigned to them or unassigned, or when the job is
        // assigned to them and the task is assigned to someone else. canRemove repeats this
        // expression exactly, so a change here must be copied there.
        return (
            // Check if user has permission to remove tasks
            (job.isAssignedToCurrentUser() || FormHelper.isTaskControlRemovable(accomplished, job) || FormHelper.isCmtRemovingUnassignedTask(accomplished, job))
            && FAWorkflowPermissions.canRemoveTasks(job))
        || (
            // Check if user owns the task and is assigned
            accomplished.isOwnedByCurrentUser()
            && (
                (accomplished.isAssignedToCurrentUser() || accomplished.isUnassigned())
                || (!job.isAssignedToCurrentUser() && accomplished.isAssignedToCurrentUser() && job.isCrewMemberAssigned(accomplished.getAssigneeRef()))
                || (job.isAssignedToCurrentUser() && accomplished.getAssigneeRef() != null && !accomplished.isAssignedToCurrentUser())
            )
        );
    }

    /**
     * Determines if the current user can remove a task (accomplished item).
     * Uses the same conditions as canEdit:
     * 1. If user is assigned to job
     * 2. If task is removable
     * 3. If permissions allow task removal
     * 4. If user owns the task
     * 
     * @param job The job containing the task
     * @param accomplished The task to check permissions for
     * @return true if user has permission to remove the task, false otherwise
     */
    public boolean canRemove(Job job, Accomplished accomplished) {
        // Identical to canEdit. Keep the two in step, or edit and remove rights will disagree for
        // the same task.
        return (
            // Check if user has permission to remove tasks
            (job.isAssignedToCurrentUser() || FormHelper.isTaskControlRemovable(accomplished, job) || FormHelper.isCmtRemovingUnassignedTask(accomplished, job))
            && FAWorkflowPermissions.canRemoveTasks(job))
        || (
            // Check if user owns the task and is assigned
            accomplished.isOwnedByCurrentUser()
            && (
                (accomplished.isAssignedToCurrentUser() || accomplished.isUnassigned())
                || (!job.isAssignedToCurrentUser() && accomplished.isAssignedToCurrentUser() && job.isCrewMemberAssigned(accomplished.getAssigneeRef()))
                || (job.isAssignedToCurrentUser() && accomplished.getAssigneeRef() != null && !accomplished.isAssignedToCurrentUser())
            )
        );
    }

    /**
     * Starts the crew member reassignment activity for a task.
     * Checks if the job is in an appropriate state before allowing reassignment.
     * 
     * @param job The job containing the task
     * @param faActivity The activity context for UI interactions
     * @param callBackStartActivityForResult Callback that starts the activity for a result
     */
    public void startCrewReassign(Job job, FAActivity faActivity, Function2<? super Intent, ? super Integer, Unit> callBackStartActivityForResult) {
        // Log the action for analytics tracking
        AnalyticSingleton.INSTANCE.logEvent(Actions.ASSIGN_CREW_MEMBER_TO_TASK);

        // Check if job is in a state that allows task reassignment
        if (!job.isPaused() && !job.isActive() && !job.isNotStarted())
            new Popup(R.array.task_reassign_job_state).broadcast();
        else {
            // Create intent for crew member reassignment activity
            Intent intent = new Intent(faActivity.getApplicationContext(), CrewMembersReassignTaskActivity.class);
            // Pass the job UUID to the reassignment activity
            intent.putExtra("job_uuid", Job.uuidOf(job));
            // Start the activity and handle the result
            callBackStartActivityForResult.invoke(intent, 82);
        }
    }

    /**
     * Determines if a task can be automatically assigned to crew members.
     * Checks if:
     * 1. Job is assigned to current user
     * 2. Task is not done
     * 3. Crew assignment is enabled in settings
     * 
     * @param job The job containing the task
     * @param accomplished The task to check
     * @return true if task can be auto-assigned, false otherwise
     */
    public boolean isAutoAssignable(Job job, Accomplished accomplished) {
        // All three must hold. A done task is never auto-assignable, whatever the settings say.
        return (job.isAssignedToCurrentUser() && !accomplished.isDone() && FAApplication.getSettings().canEnableCrewAssign());
    }

    /**
     * Determines if a task requires assignee selection.
     * Checks if:
     * 1. Job is not locked
     * 2. Task can be auto-assigned
     * 3. Task has no current assignee
     * 4. Job has multiple crew members
     * 
     * @param job The job containing the task
     * @param accomplished The task to check
     * @return true if task requires assignee selection, false otherwise
     */
    public boolean requiresAssigneeChoice(Job job, Accomplished accomplished) {
        // An empty assignee ref counts as no assignee, the same as null. The null test comes first
        // so length() is never called on null. A choice is needed only with two or more active
        // crew members. With zero or one there is nothing to pick, and the result is false.
        return
            !job.isLockedForCurrentUser()
                && isAutoAssignable(job, accomplished)
                && (accomplished.getAssigneeRef() == null || accomplished.getAssigneeRef().length() == 0)
                && job.getActiveCrew().size() > 1;
    }

    /**
     * Determines if a task can be unassigned.
     * Checks if:
     * 1. Job is not dirty
     * 2. Self-assignment is enabled and the job is not assigned to the current user,
     *    or the job has a single active crew member
     * 3. Task is currently unassigned
     * 
     * @param job The job containing the task
     * @param accomplished The task to check
     * @return true if task can be unassigned, false otherwise
     */
    public boolean canUnassign(Job job, Accomplished accomplished) {
        // A dirty job always gives false. A job with exactly one active crew member passes the
        // middle clause even when self-assignment is off or the job is assigned to the current
        // user.
        return
            !job.isDirty()
                && ((!job.isAssignedToCurrentUser() && FAWorkflowPermissions.isSelfAssignTasksEnabled(job.isQuote())) || job.getActiveCrew().size() == 1)
                && accomplished.isUnassigned();
    }

    /**
     * Determines if a task is owned by the current user.
     * Checks if:
     * 1. Job is not assigned to current user
     * 2. Job is not dirty
     * 3. Task's assignee matches current user
     * 4. Self-assignment is enabled
     * 
     * @param job The job containing the task
     * @param accomplished The task to check
     * @return true if task is owned by current user, false otherwise
     */
    public boolean isOwnedByMe(Job job, Accomplished accomplished) {
        // Objects.equals tolerates null on either side, so a null user id matches a null assignee
        // ref. Unlike requiresAssigneeChoice, an empty assignee ref is compared as is, not treated
        // as absent.
        return
            !job.isAssignedToCurrentUser()
                && !job.isDirty()
                && Objects.equals(FAApplication.getSettings().getUserUuidOrMobile(), accomplished.getAssigneeRef())
                && FAWorkflowPermissions.isSelfAssignTasksEnabled(job.isQuote());
    }

    /**
     * Determines if a task is both assigned and assignable.
     * Checks if:
     * 1. Task has a current assignee
     * 2. Job is not locked
     * 3. Task can be auto-assigned
     * 
     * @param job The job containing the task
     * @param accomplished The task to check
     * @return true if task is assigned and assignable, false otherwise
     */
    public boolean isAssignedAndAssignable(Job job, Accomplished accomplished) {
        // Uses the null-or-empty rule of requiresAssigneeChoice, negated. isAutoAssignable runs last,
        // so the settings lookup happens only when the cheaper checks have passed.
        return
            !(accomplished.getAssigneeRef() == null || accomplished.getAssigneeRef().length() == 0)
                && !job.isLockedForCurrentUser()
                && isAutoAssignable(job, accomplished);
    }

    /**
     * Unassigns a task from its current assignee.
     * Logs the action for analytics and updates the task.
     * Requires appropriate job state to allow unassignment.
     * 
     * @param job The job containing the task
     * @param accomplished The task to unassign
     * @param faActivity The activity context for UI interactions
     */
    public void unassign(Job job, Accomplished accomplished, FAActivity faActivity) {
        // Log the action for analytics tracking
        AnalyticSingleton.INSTANCE.logEvent(job.isAssignedToCurrentUser() ? Actions.UNASSIGN_CREW_MEMBER_TO_TASK : Actions.UNASSIGN_MYSELF_FROM_TASK);

        // Check if job is in a state that allows task unassignment
        if (!job.isPaused() && !job.isActive() && !job.isNotStarted())
            new Popup(R.string.must_start_job).broadcast();
        else {
            // Unassign the task
            FaDataStores.getInstance().accomplishedStore.saveWithoutOwner(accomplished);
            // As in assignMyself, the sync follows only a successful store change. The event
            // logged above differs by whether the job is assigned to the current user.
            faActivity.requestSyncWithMode(faActivity, 3);
        }
    }
}
