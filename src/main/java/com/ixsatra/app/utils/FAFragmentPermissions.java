/*
 * Decides from a job's assignment and state whether the current user may edit, approve or decline
 * one accomplished item. It compares the item's assignee reference with the user's uuid from app
 * settings.
 */
package com.ixsatra.app.utils;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Job;

public class FAFragmentPermissions {
    public static boolean canEdit(Job job, Accomplished accomplished) {
        CrewMember crewMember = null;
        if (accomplished.getAssigneeRef() != null) {
            crewMember = job.getCrewMap().get(accomplished.getAssigneeRef());
        }
        String myUuid = accomplished.getAssigneeRef();
        Settings settings = FAApplication.getSettings();
        String uuid = settings.getUserUuidOrMobile();
        // myUuid is dereferenced only when crewMember is non-null, which needs a non-null
        // assignee. On the user's own jobs, editing is refused if the assignee's crew entry is
        // done, if another assigned crew member owns the item, or if the job is completed or not
        // started.
        if (job.isAssignedToCurrentUser() &&
                (crewMember != null && crewMember.isDone() ||
                        ((crewMember != null && !myUuid.equals(uuid)) && job.isCrewMemberAssigned(myUuid)) ||
                        job.isCompleted() || job.isNotStarted())) {
            return false;
        }
        // On other jobs, editing needs task control and the item's assignee to be the current
        // user.
        if (!job.isAssignedToCurrentUser() &&
            !(FAWorkflowPermissions.isTaskControlEnabled(job) && crewMember != null && myUuid.equals(uuid))) {
            return false;
        }
        return !accomplished.isDone();
    }

    public static boolean canApprove(Job job, Accomplished accomplished) {
        String myUuid = accomplished.getAssigneeRef();
        Settings settings = FAApplication.getSettings();
        String uuid = settings.getUserUuidOrMobile();
        // && binds tighter than ||, so a done item returns true whatever the job's state;
        // otherwise the job must also be paused.
        return (job.isLockedForCurrentUser() || (myUuid != null && !myUuid.equals(uuid) && job.isCrewMemberAssigned(myUuid)))
            && !(FAWorkflowPermissions.isTaskControlEnabled(job) && myUuid != null && myUuid.equals(uuid))
            && job.isPaused() || accomplished.isDone();
    }

    public static boolean canDecline(Job job, Accomplished accomplished) {
        String myUuid = FAApplication.getSettings().getUserUuidOrMobile();
        // A null job or item gives false.
        return (job != null && accomplished != null) &&
                (job.isAssignedToCurrentUser() && accomplished.getAssigneeRef() != null && !job.isCrewMemberAssigned(accomplished.getAssigneeRef()) ||
                        (job.isAssignedToCurrentUser() && accomplished.getAssigneeRef() == null) ||
                        (FAWorkflowPermissions.isTaskControlEnabled(job) && accomplished.getAssigneeRef() != null && accomplished.getAssigneeRef().equals(myUuid))) &&
                !accomplished.isDone();
    }
}
