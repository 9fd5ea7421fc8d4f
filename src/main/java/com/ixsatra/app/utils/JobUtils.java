package com.ixsatra.app.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.stores.AccomplishedStoreFactory;
import com.ixsatra.app.data.stores.BindStoreFactory;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides access to checks for standard use cases when dealing with various job/crew-related UI actions.
 */
public final class JobUtils {
    /**
     * The class holds no state, so one shared instance serves every caller.
     */
    public static final JobUtils instance;

    private JobUtils() {
    }

    static {
        instance = new JobUtils();
    }

    /**
     * Every can* crew check is gated on this. A member is refused when the job is locked for the
     * current user and the member is blocked on it, or when the job's substate is flagged.
     */
    private boolean isAllowed(@NotNull Job job, CrewMember member) {
        if (job.isLockedForCurrentUser() && member.isBlocked(job)) return false;
        if (job.isSubstateFlagged()) return false;
        return true;
    }

    /**
     * Get the number of other users on a job.
     *
     * @param crewMemberArrayList crew on the job
     * @param job                 job to check against
     * @return number of other members
     */
    public final int countOtherUsersOnJob(@NotNull ArrayList<CrewMember> crewMemberArrayList, @NotNull Job job) {
        Intrinsics.checkNotNullParameter(crewMemberArrayList, "crewMemberArrayList");
        Intrinsics.checkNotNullParameter(job, "job");

        int count = 0;
        Settings settings = FAApplication.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "FAApplication.getSettings()");
        // Despite the name, this holds the current user's uuid from settings, which is the one
        // left out of the count.
        String currentUserId = settings.getUserUuid();
        Iterator iterator = crewMemberArrayList.iterator();


        // The inner loop skips members for which isBlocked(job) is false. Every remaining member
        // is counted unless its user uuid equals the one from settings. An empty list gives 0.
        while (true) {
            CrewMember cm;
            Model user;
            do {
                if (!iterator.hasNext()) {
                    return count;
                }

                cm = (CrewMember) iterator.next();
            } while (!cm.isBlocked(job));

            Intrinsics.checkNotNullExpressionValue(cm, "cm");
            user = cm.getUser();
            Intrinsics.checkNotNullExpressionValue(user, "cm.user");
            if (!Intrinsics.areEqual(user.getUuid(), currentUserId)) {
                ++count;
            }
        }
    }

    /**
     * Get the number of other members not assigned to the job.
     *
     * @param crewMemberArrayList crew on the job
     * @param job                 job to check against
     * @return number of other unassigned members
     */
    public final int countOtherUnassignedMembers(@NotNull ArrayList<CrewMember> crewMemberArrayList, @NotNull Job job) {
        Intrinsics.checkNotNullParameter(crewMemberArrayList, "crewMemberArrayList");
        Intrinsics.checkNotNullParameter(job, "job");

        int count = 0;
        Settings settings = FAApplication.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "FAApplication.getSettings()");
        String currentUserId = settings.getUserUuid();
        Iterator iterator = crewMemberArrayList.iterator();


        while (true) {
            CrewMember cm;
            Model user;
            do {
                if (!iterator.hasNext()) {
                    return count;
                }

                // This is the complement of countOtherUsersOnJob: only members for which
                // isBlocked(job) is false are counted, again leaving out the current user.
                cm = (CrewMember) iterator.next();
            } while (cm.isBlocked(job));

            Intrinsics.checkNotNullExpressionValue(cm, "cm");
            user = cm.getUser();
            Intrinsics.checkNotNullExpressionValue(user, "cm.user");
            if (!Intrinsics.areEqual(user.getUuid(), currentUserId)) {
                ++count;
            }
        }
    }

    /**
     * Check whether job's crew member can be managed.
     *
     * @param job        job to check against
     * @param crewMember member to check against
     * @return true if member can be managed
     */
    public final boolean canManageMember(@NotNull Job job, @NotNull CrewMember crewMember) {
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(crewMember, "crewMember");
        return this.isAllowed(job, crewMember) && crewMember.canComplete() && !crewMember.isScheduled();
    }

    /**
     * Check whether job's crew member can be assigned.
     *
     * @param job        job to check against
     * @param crewMember member to check against
     * @return true if crew member can be assigned
     */
    public final boolean canAssign(@NotNull Job job, @NotNull CrewMember crewMember) {
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(crewMember, "crewMember");
        return this.isAllowed(job, crewMember) && crewMember.canPause();
    }

    /**
     * Check whether job's crew member can be approved.
     *
     * @param job        job to check against
     * @param crewMember member to check against
     * @return true if crew member can be approved
     */
    public final boolean canApprove(@NotNull Job job, @NotNull CrewMember crewMember) {
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(crewMember, "crewMember");
        // && binds tighter than ||, so any one of three conditions passes the isAllowed gate:
        // canStart and the job can be stopped, the job lets the member start, or the job isn't
        // completed and the member is in transit.
        return this.isAllowed(job, crewMember) && (crewMember.canStart() && job.canBeStopped() || job.canMemberStart(crewMember) || !job.isCompleted() && crewMember.isInTransit());
    }

    /**
     * Check whether job's crew member can be completed.
     *
     * @param job        job to check against
     * @param crewMember member to check against
     * @return true if crew member can be completed
     */
    public final boolean canComplete(@NotNull Job job, @NotNull CrewMember crewMember) {
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(crewMember, "crewMember");
        return this.isAllowed(job, crewMember) && FAWorkflowPermissions.isTravelTimeEnabled(job) && crewMember.canStartTravel(job);
    }

    /**
     * Check whether job's crew member can be edited.
     *
     * @param job        job to check against
     * @param crewMember member to check against
     * @return true if crew member can be edited
     */
    public final boolean canEditCrewMember(@NotNull Job job, @NotNull CrewMember crewMember) {
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(crewMember, "crewMember");
        return this.isAllowed(job, crewMember) && FAWorkflowPermissions.isTravelTimeEnabled(job) && crewMember.isInTransit();
    }

    /**
     * Gets accomplished job items for a specific asset
     *
     * @param job   job to get for
     * @param asset asset to check against
     *
     * @return arraylist of accomplished for the asset
     */
    @NotNull
    public final ArrayList<Accomplished> getAccomplishedForAsset(@Nullable Job job, @Nullable Asset asset) {
        // A null job or asset yields an empty list, never null.
        ArrayList results = new ArrayList();
        if (job != null && asset != null) {
            // The store is chosen by the job's dirty flag, and the iterator is drained fully into
            // the list.
            Iterator accomplishedIterator = AccomplishedStoreFactory.createAccomplishedStore(job.isDirty()).findByJobAndCode(job.getUuid(), asset.getUuid());

            while (accomplishedIterator.hasNext()) {
                results.add(accomplishedIterator.next());
            }
        }

        return results;
    }

    /**
     * Counts the number of binds on accomplished job items
     */
    public final int countBinds(@Nullable Accomplished accomplished) {

        // A null item counts as 0. Every bind is counted, including ones with duplicate or null
        // product refs, since the list keeps them all.
        if (accomplished != null) {
            ArrayList accomplishedUuids = new ArrayList();
            Model job = accomplished.getJob();
            Intrinsics.checkNotNullExpressionValue(job, "accomplished.job");
            // The bind store is chosen by the parent job's dirty flag, not the item's.
            IResultIterator binds = BindStoreFactory.createBindStore(job.isDirty()).getBindsForItem(accomplished.getUuid());


            while (binds.hasNext()) {
                Object next = binds.next();
                Intrinsics.checkNotNullExpressionValue(next, "bindIterator.next()");
                accomplishedUuids.add(((Bind) next).getProductRef());
            }

            // The iterator is closed only after it has been fully read.
            binds.close();
            int remainingBindsCount = accomplishedUuids.size();
            accomplishedUuids.clear();
            return remainingBindsCount;

        }

        return 0;
    }

    /**
     * This getter returns the corresponding status icon given context and a job status.
     *
     * @param context Context
     * @param status  int status which acts as an index for the desired drawable.
     * @param picked  whether the picked variant of the drawable is wanted.
     * @return Drawable the desired status drawable.
     */
    public final Drawable getStatusIcon(@NotNull Context context, int status, boolean picked) {
        Intrinsics.checkNotNullParameter(context, "context");

        // Statuses 1 to 4 map to bg_ drawables when picked and to ic_ drawables otherwise. Any
        // other value, such as 0 or 5, gives the warning icon whatever picked is.
        if (picked && status == 1) {
            return context.getDrawable(R.drawable.bg_status_green);
        } else if (picked && status == 2) {
            return context.getDrawable(R.drawable.bg_status_red);
        } else if (picked && status == 3) {
            return context.getDrawable(R.drawable.bg_status_select);
        } else if (picked && status == 4) {
            return context.getDrawable(R.drawable.bg_status_pause);
        } else if (!picked && status == 1) {
            return context.getDrawable(R.drawable.ic_status_green);
        } else if (!picked && status == 2) {
            return context.getDrawable(R.drawable.ic_status_red);
        } else if (!picked && status == 3) {
            return context.getDrawable(R.drawable.ic_status_select);
        } else if (!picked && status == 4) {
            return context.getDrawable(R.drawable.ic_status_pause);
        } else {
            return context.getDrawable(R.drawable.ic_status_warning);
        }
    }

    /**
     * Gets a compound label for a member's status when on this job.
     *
     * @param memberStatus       status indicator for member
     * @param memberCapabilities flags; 16 appends an extra part to the label
     *
     * @return label containing the status and the optional extra part
     */
    @NotNull
    public final String getStatusLabel(int memberStatus, int memberCapabilities) {
        Context context = FAApplication.getAppContext();
        StringBuilder sb = new StringBuilder();
        // Statuses other than 1 to 4 append nothing, so the label can be empty or begin with " -
        // ".
        switch (memberStatus) {
            case 1:
                sb.append(context.getString(R.string.status_label_approved));
                break;
            case 2:
                sb.append(context.getString(R.string.status_label_paused));
                break;
            case 3:
                sb.append(context.getString(R.string.status_label_pending));
                break;
            case 4:
                sb.append(context.getString(R.string.status_label_declined));
        }

        // Case 16 has no break, so it runs on into default, which builds and returns the label.
        // The test is equality, not a bit test: 17 or 48 add nothing. Example: status 2 with 16
        // gives the paused text, " - ", then the decline text.
        switch (memberCapabilities) {
            case 16:
                sb.append(" - ");
                sb.append(context.getString(R.string.status_flag_decline));
            default:
                String label = sb.toString();
                Intrinsics.checkNotNullExpressionValue(label, "sb.toString()");
                return label;
        }
    }

    /**
     * Checks whether job's accomplished items can be viewed.
     *
     * @param job          job to check against
     * @param accomplished accomplished to check against
     * @return whether accomplished items can be viewed
     */
    public final boolean canViewAccomplished(@Nullable Job job, @Nullable Accomplished accomplished) {
        // The crew member is looked up by the item's assignee, not by the current user. A null job
        // or item is never viewable.
        if (job != null && accomplished != null) {
            String accomplishedUserUuid = accomplished.getAssigneeRef();
            CrewMember currentCrewMember = job.getCrewMap().get(accomplishedUserUuid);
            Settings settings = FAApplication.getSettings();
            Intrinsics.checkNotNullExpressionValue(settings, "FAApplication.getSettings()");
            String currentUserId = settings.getUserUuid();
            // When the job is assigned to the current user, a done assignee blocks viewing.
            // Otherwise viewing is allowed on a job that isn't completed if there is no crew
            // entry, the assignee is the current user, or the assignee isn't assigned to the job.
            if (job.isAssignedToCurrentUser()) {
                if (currentCrewMember == null || !currentCrewMember.isDone()) {
                    if (currentCrewMember == null || Intrinsics.areEqual(accomplishedUserUuid, currentUserId) || !job.isCrewMemberAssigned(accomplishedUserUuid)) {
                        if (job.isCompleted()) {
                            return false;
                        }

                        return true;
                    }
                }

                return false;
            } else {
                // Here viewing is refused only when the assignee has a crew entry, is the current
                // user and isn't assigned to the job.
                if (currentCrewMember != null && Intrinsics.areEqual(accomplishedUserUuid, currentUserId) && !job.isCrewMemberAssigned(accomplishedUserUuid)) {
                    return false;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Checks whether accomplished items can be edited in this job.
     *
     * @param job          job to check in
     * @param accomplished the item
     *
     * @return true if accomplished items can be edited
     */
    public final boolean canEditAccomplished(@Nullable Job job, @Nullable Accomplished accomplished) {
        return job != null && accomplished != null && FAFragmentPermissions.canDecline(job, accomplished) && (job.isPaused() || job.hasNoAssignee());
    }

    /**
     * Checks whether the mark complete actions can be triggered.
     *
     * @param job job to check against
     * @return true if the job can be marked as complete
     */
    public final boolean canMarkComplete(@Nullable Job job) {
        // Conditions short-circuit left to right, so the asset store is queried only after the
        // cheaper checks pass. A job with no assets passes the last test; a job with assets also
        // needs canAddTasks.
        return job != null && FAWorkflowPermissions.canAddAssets(job) && !job.isLockedForCurrentUser() && ModelUtils.canEditJob(job) && job.isAssignedToCurrentUser() && (FaDataStores.getInstance().assetStore.countForJob(job) <= 0 || FAWorkflowPermissions.canAddTasks(job));
    }

    /**
     * Checks whether attachments can be added for job.
     *
     * @param job job to check for
     * @return boolean for desired status
     */
    public final boolean canAttachFiles(@Nullable Job job) {
        // Files can be attached only when there are no local files but there are pending
        // attachments.
        return job != null && !job.isLockedForCurrentUser() && !Attachments.hasLocalFiles(job) && Attachments.hasPendingAttachments(job, true, true);
    }

    /**
     * Checks whether attachments can be viewed for a job.
     *
     * @param job job to check for
     * @return boolean for desired status
     */
    public final boolean canViewAttachments(@Nullable Job job) {
        return job != null && !job.isLockedForCurrentUser() && Attachments.hasLocalFiles(job);
    }

    /**
     * Checks whether this job is not closed.
     *
     * @param job to check for
     * @return boolean for desired status
     */
    public final boolean isNotClosed(@Nullable Job job) {
        // isNotDeleted, isActive and isVisible apply this same test.
        return job != null && !job.isLockedForCurrentUser();
    }

    /**
     * Checks whether this job can be deleted.
     *
     * @param job to check for
     * @return boolean for desired status
     */
    public final boolean canDeleteJob(@Nullable Job job) {
        return job != null && Entities.getInstance().hasPermission(job.getTypeName(), Entities.Permissions.DELETE, true) && FormHelper.canEditModel(job);
    }

    /**
     * Checks if current user uuid exists inside of the current crew
     *
     * @return boolean for desired status
     */
    public final boolean isUserInCrew(@NotNull ArrayList<CrewMember> crewToChange) {
        Intrinsics.checkNotNullParameter(crewToChange, "crewToChange");

        // determine if the user is already part of the crew
        Settings settings = FAApplication.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "FAApplication.getSettings()");
        String currentUserId = settings.getUserUuid();
        // A null current user uuid fails this check and throws, rather than matching no one.
        Intrinsics.checkNotNullExpressionValue(currentUserId, "FAApplication.getSettings().userUuid");
        Iterator iterator = crewToChange.iterator();

        CrewMember cm;
        String userId;
        // The loop returns true on the first member whose userId matches; an empty crew gives
        // false.
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            cm = (CrewMember) iterator.next();
            Intrinsics.checkNotNullExpressionValue(cm, "cm");
            userId = cm.getUserId();
        } while (!Intrinsics.areEqual(userId, currentUserId));

        return true;
    }

    /**
     * Checks whether this job is not deleted.
     *
     * @param job to check for
     * @return boolean for desired status
     */
    public final boolean isNotDeleted(@Nullable Job job) {
        return job != null && !job.isLockedForCurrentUser();
    }

    /**
     * Checks whether this job is scheduled.
     *
     * @param job to check for
     * @return boolean for desired status
     */
    public final boolean isScheduled(@Nullable Job job) {
        // Only quote states 0 and 2 count, and the job must also not be locked for the current
        // user.
        return job != null && (job.getQuoteState() == 0 || job.getQuoteState() == 2) && !job.isLockedForCurrentUser();
    }

    /**
     * Checks whether this job is pending create.
     *
     * @param job to check for
     * @return boolean for desired status
     */
    public final boolean isPendingCreate(@Nullable Job job) {
        // Quote state 1 counts only when the job has no parent reference.
        return job != null && job.getQuoteState() == 1 && job.getJobrefUuid() == null;
    }

    /**
     * Checks whether this job has a cached parent.
     *
     * @param job to check for
     * @return boolean for desired status
     */
    public final boolean hasCachedParent(@Nullable Job job) {
        // The local job store is consulted only when a parent reference is present.
        return job != null && job.getJobrefUuid() != null && FaDataStores.getInstance().jobStore.get(job.getJobrefUuid()) != null;
    }

    /**
     * Checks whether this job is active.
     *
     * @param job to check for
     * @return boolean for desired status
     */
    public final boolean isActive(@Nullable Job job) {
        return job != null && !job.isLockedForCurrentUser();
    }

    /**
     * Checks whether this job can upload attachments.
     *
     * @param job to check for
     * @return boolean for desired status
     */
    public final boolean canUploadAttachments(@Nullable Job job) {
        return job != null && !job.isLockedForCurrentUser() && Attachments.hasPendingAttachments(job, true, true);
    }

    /**
     * Checks whether this job is visible.
     *
     * @param job to check for
     * @return boolean for desired status
     */
    public final boolean isVisible(@Nullable Job job) {
        return job != null && !job.isLockedForCurrentUser();
    }

    /**
     * This method checks if the current job has at least one crew member that is in transit.
     *
     * @param job to check for
     * @return boolean for desired status
     */
    public final boolean hasPrimaryMember(@Nullable Job job) {
        if (job == null) {
            return false;
        } else {

            Iterator iterator;
            // The loop returns on the first active member in transit. A null job or an empty
            // active crew gives false.
            for (iterator = job.getActiveCrew().iterator(); iterator.hasNext(); ) {
                CrewMember member = (CrewMember) iterator.next();
                Intrinsics.checkNotNullExpressionValue(member, "member");

                if (member.isInTransit()) {
                    return true;
                }
            }

            return false;
        }
    }
}
