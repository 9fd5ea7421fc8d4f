/*
 * Decides whether the current user may edit an owned model, and whether an Accomplished entry on a
 * job's task can be deleted. For deletion it returns an AccomplishedDeletability value naming the
 * reason. The deletion checks combine job state, the current user uuid and crew-assign switch from
 * settings, and FAWorkflowPermissions flags. isDeletionRestricted selects the branch. When it
 * holds, reasons are tested in a fixed order and the first match wins; otherwise only two
 * crew-member cases are checked before falling back to OPERATION_DISABLED.
 */
package com.ixsatra.app.utils;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.OwnedModel;
import com.ixsatra.app.data.models.Task;

public class FormHelper {
    public enum AccomplishedDeletability {
        OPERATION_DISABLED,
        JOB_NOT_SCHEDULED_PAUSED_OR_STARTED,
        JOB_READONLY,
        TASK_MANDATORY,
        CAN_DELETE,
        TASK_ASSIGNED_TO_CMT,
        CMT_REMOVING_NOT_ASSIGNED_TASK
    }

    /**
     * Looks up the entry's assignee in the job's crew. Both arguments must be non-null.
     */
    private static boolean isOwnerAssignedToJob(Accomplished accomplished, Job job) {
        return job.isCrewMemberAssigned(accomplished.getAssigneeRef());
    }

    private static boolean isOwnerNotAssignedToJob(Accomplished accomplished, Job job) {
        return !job.isCrewMemberAssigned(accomplished.getAssigneeRef());
    }

    /**
     * False for a null entry or a null assignee. Otherwise it is true only when the assignee
     * equals the user uuid from settings.
     */
    private static boolean isOwnedByCurrentUser(Accomplished accomplished, Job job) {
        if (accomplished == null) {
            return false;
        }
        return accomplished.getAssigneeRef() != null && accomplished.getAssigneeRef().equals(FAApplication.getSettings().getUserUuid());
    }

    /**
     * Always gives the same result as isModelWritable.
     */
    public static boolean canEditModel(OwnedModel model) {
        if (!isModelWritable(model)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Null or dirty models are never writable. A Job is also blocked when it is locked for the
     * current user or completed. Anything that passes those checks depends on the model's
     * isOwnedByCurrentUser.
     */
    public static boolean isModelWritable(OwnedModel model) {
        if (model == null || model.isDirty()) {
            return false;
        } else {
            if (model instanceof Job) {
                Job job = (Job) model;
                if (job.isLockedForCurrentUser() || job.isCompleted()) {
                    return false;
                }
            }
        }
        return model.isOwnedByCurrentUser();
    }

    /**
     * Order matters here. For example, with canRemoveTasks false and an entry not owned by the
     * current user, OPERATION_DISABLED is returned before job state is examined. A null entry
     * always takes this first branch.
     */
    public static AccomplishedDeletability getAccomplishedDeletability(Task task, Job job, Accomplished accomplished) {
        String currentUserRef = FAApplication.getSettings().getUserUuid();

        if (isDeletionRestricted(accomplished, job)) {
            if ( !FAWorkflowPermissions.canRemoveTasks(job) && isNotMandatory(accomplished)) {
                return AccomplishedDeletability.OPERATION_DISABLED;
            } else if (!job.isNotStarted() && !job.isActive() && !job.isPaused()) {
                return AccomplishedDeletability.JOB_NOT_SCHEDULED_PAUSED_OR_STARTED;
            } else if ((job.isLockedForCurrentUser()) &&
                    (!FAApplication.getSettings().canEnableCrewAssign() || FAApplication.getSettings().canEnableCrewAssign() && !job.isCrewMemberAssigned(currentUserRef))) {
                return AccomplishedDeletability.JOB_READONLY;
            } else if (FAApplication.getSettings().canEnableCrewAssign() && job.isCrewMemberAssigned(currentUserRef)
                    && isOwnedByCurrentUser(accomplished, job)
                    && task.isMandatory() && !isNotMandatory(accomplished)) {
                return AccomplishedDeletability.CAN_DELETE;
            } else if ((task.isMandatory() && isNotMandatory(accomplished))) {
                return AccomplishedDeletability.TASK_MANDATORY;
            } else {
                return AccomplishedDeletability.CAN_DELETE;
            }
        } else {
            // Reached only when no restriction applies.
            if (isOwnedTaskAssignedToCmt(accomplished, job)) {
                return AccomplishedDeletability.TASK_ASSIGNED_TO_CMT;
            } else if (isCmtRemovingUnassignedTask(accomplished, job)) {
                return AccomplishedDeletability.CMT_REMOVING_NOT_ASSIGNED_TASK;
            }
        }

        return AccomplishedDeletability.OPERATION_DISABLED;
    }

    /**
     * True for a null entry or for one whose isOwnedByCurrentUser is false. No mandatory flag is
     * read.
     */
    public static boolean isNotMandatory(Accomplished accomplished) { return accomplished == null || !accomplished.isOwnedByCurrentUser(); }

    public static boolean isDeletionRestricted(Accomplished accomplished, Job job) {
        // The null test must come first, because every later check dereferences accomplished.
        return accomplished == null ||
                isScheduledJobUnassigned(accomplished, job)
                || isScheduledJobWithoutOwner(accomplished, job)
                || isTaskControlRemovable(accomplished, job)
                || isRemovableWithoutControl(accomplished, job);
    }

    /**
     * Requires a non-null accomplished.
     */
    public static boolean isCmtRemovingUnassignedTask(Accomplished accomplished, Job job) {
        String currentUserRef = FAApplication.getSettings().getUserUuid();
        return job.isCrewMemberAssigned(currentUserRef)
                && FAWorkflowPermissions.canRemoveTasks(job)
                && (accomplished.isUnassigned() || !accomplished.isAssignedToCurrentUser());
    }

    public static boolean isTaskControlRemovable(Accomplished accomplished, Job job) {
        return FAWorkflowPermissions.isTaskControlEnabled(job)
                && (FAWorkflowPermissions.canRemoveTasks(job) || accomplished.isOwnedByCurrentUser())
                && isOwnedByCurrentUser(accomplished, job);
    }

    /**
     * Applies only when crew assign is switched off in settings.
     */
    public static boolean isRemovableWithoutControl(Accomplished accomplished, Job job) {
        return FAWorkflowPermissions.canRemoveTasks(job)
                && isOwnedByCurrentUser(accomplished, job)
                && !FAApplication.getSettings().canEnableCrewAssign();
    }

    private static boolean isScheduledWithOwnerCheck(Accomplished accomplished, Job job) {
        // True when the job is assigned to the current user and the entry has any assignee.
        return job.isAssignedToCurrentUser() && accomplished.getAssigneeRef() != null;
    }

    private static boolean isOwnedTaskAssignedToCmt(Accomplished accomplished, Job job) {
        return isScheduledWithOwnerCheck(accomplished, job) && isOwnerAssignedToJob(accomplished, job) && FAApplication.getSettings().canEnableCrewAssign();
    }

    private static boolean isScheduledJobUnassigned(Accomplished accomplished, Job job) {
        return isScheduledWithOwnerCheck(accomplished, job) && isOwnerNotAssignedToJob(accomplished, job);
    }

    private static boolean isScheduledJobWithoutOwner(Accomplished accomplished, Job job) {
        return job.isAssignedToCurrentUser() && accomplished.getAssigneeRef() == null;
    }
}
