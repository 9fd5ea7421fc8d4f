/*
 * Shows a job's crew and drives each member's work, pause and travel state. Broadcast crew events
 * reach the receivers registered in registerIntentReceivers. Each receiver either acts at once
 * through the private methods, or first opens a popup or CrewMembersActivity whose answer returns
 * to onActivityResult under request code 15, 16, 33, 98, 100 or 102. The job, the single expanded
 * member and the member waiting on a popup are fields shared by these paths. Most state changes
 * save the job, collapse the expanded row and refresh the list; populateCells then reloads the job
 * from its store and rebuilds the header, the rows and at most one action cell.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.CrewHeaderCell;
import com.ixsatra.app.ui.cells.CrewRowCell;
import com.ixsatra.app.ui.cells.CrewTimeActionsCell;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FAListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.SyncUtils;

import java.util.ArrayList;
import java.util.List;

import hirondelle.date4j.DateTime;

public class CrewFragment extends FAListFragment {

    /**
     * Loaded from the arguments, then replaced by the stored copy each time populateCells runs.
     */
    private Job job;
    /**
     * At most one member is expanded; populateCells marks that member's row selected and adds its
     * action cell.
     */
    private CrewMember expandedMember = null;
    /**
     * The member waiting on a time-tracking popup (request 98, 100 or 102); it is cleared only after
     * the action succeeds.
     */
    CrewMember pendingMember = null;


    /**
     * Refuses edits when the job is locked or completed, has no scheduled slots, or has no current
     * slot. An exception from the current-slot check is only recorded, and the add screen still
     * opens. Its result comes back as request 16 to addUsers.
     */
    private FAReceiver<CrewMembersFragment.CrewAdd> addReceiver = new FAReceiver<CrewMembersFragment.CrewAdd>() {
        @Override
        public void deliver(CrewMembersFragment.CrewAdd event) {
            if (job.isLockedForCurrentUser() || job.isCompleted()) {
                new Popup(R.array.crap_cannot_edit_crew_closed).broadcast();
            } else if (job.hasNoScheduledSlots()) {
                new Popup(R.array.crap_crew_schedule_required).broadcast();
            } else {
                try {
                    if(job.getScheduledSlotsCurrent() == null){
                        new Popup(R.array.t_this_action_is_not_in_schedule).broadcast();
                        return;
                    }
                }catch (Exception e){
                    CrashReporting.recordException(e);
                }
                if(getFaActivity() != null && getFaActivity().getApplicationContext() !=null) {
                    Intent intent = new Intent(getFaActivity().getApplicationContext(), CrewMembersActivity.class);
                    intent.putExtras(event.getExtras());
                    startActivityForResult(intent, 16);
                }
            }
        }
    };

    /**
     * Applies the same checks as the add receiver, with remove-specific messages. The chosen
     * members come back under request 15 to removeMembers.
     */
    private FAReceiver<CrewMembersFragment.CrewRemove> removeReceiver = new FAReceiver<CrewMembersFragment.CrewRemove>() {
        @Override
        public void deliver(CrewMembersFragment.CrewRemove event) {
            if (job.isLockedForCurrentUser() || job.isCompleted()) {
                new Popup(R.array.crap_cannot_remove_crew_closed).broadcast();
            } else if (job.hasNoScheduledSlots()) {
                new Popup(R.array.crap_cannot_edit_crew_schedule).broadcast();
            } else {
                try {
                    if(job.getScheduledSlotsCurrent() == null){
                        new Popup(R.array.t_this_action_is_not_in_schedule).broadcast();
                        return;
                    }
                }catch (Exception e){
                    CrashReporting.recordException(e);
                }
                Intent i = new Intent(getFaActivity().getApplicationContext(), CrewMembersActivity.class);
                i.putExtras(event.getExtras());
                startActivityForResult(i, 15);
            }
        }
    };

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();

        registerIntent(CrewMembersFragment.CrewAdd.class, addReceiver);
        registerIntent(CrewMembersFragment.CrewRemove.class, removeReceiver);

        registerIntent(CrewMemberExpandOrContract.class, new FAReceiver<CrewMemberExpandOrContract>() {
            @Override
            public void deliver(CrewMemberExpandOrContract event) {
                final CrewMember member = event.getCrewMember();
                String crewRef = CrewFragment.hasExpanded(CrewFragment.this) ? CrewFragment.getExpandedMember(CrewFragment.this).getUserId() : null;
                String newCrewRef = member.getUserId();
                final String currentUserUuid = FAApplication.getSettings().getUserUuid();
                // && binds before ||, so a member is enabled in two cases. Either the current user
                // is assigned to the job and the member is blocked or is that user, or crew state
                // control is on for the job and the member is that user.
                boolean enabled = ((getJob(CrewFragment.this).isAssignedToCurrentUser() &&
                        (member.isBlocked(getJob(CrewFragment.this)) || member.getUserId().equals(currentUserUuid)))
                        ||
                        FAWorkflowPermissions.isCrewStateControlEnabled(getJob(CrewFragment.this)) &&
                                member.getUserId().equals(currentUserUuid));
                if (enabled) {
                    // Tapping the expanded member collapses it, and tapping another member
                    // replaces the expansion, so only one row is ever open.
                    if (newCrewRef.equals(crewRef)) {
                        CrewFragment.setExpandedStatic(CrewFragment.this, null);
                    } else {
                        CrewFragment.setExpandedStatic(CrewFragment.this, member);
                    }
                }
            }
        });

        registerIntent(CrewMemberStart.class, new FAReceiver<CrewMemberStart>() {
            @Override
            public void deliver(CrewMemberStart event) {
                final CrewMember member = event.getCrewMember();
                //present dialog to ask user if they wants to track time for their own job (only do if it's for the current user)
                if (settings.isCicoEnabled() && settings.getUserUuid().equals(member.getUserId())) {
                    // If the user is not yet clocked in, the member is parked in pendingMember and
                    // work starts only if popup 98 is confirmed. When already clocked in, for
                    // another member, or with time tracking off, work starts at once.
                    if (!dataStores.timeEntryStore.isClockedIn()) {
                        pendingMember = member;
                        new Popup(R.array.crap_track_time_to_job_start, android.R.drawable.ic_dialog_info).showPopup(getFaActivity(), 98);
                    } else {
                        CrewFragment.startWorkStatic(CrewFragment.this, member);
                    }
                } else {
                    CrewFragment.startWorkStatic(CrewFragment.this, member);
                }
            }
        });

        registerIntent(CrewMemberPause.class, new FAReceiver<CrewMemberPause>() {
            @Override
            public void deliver(CrewMemberPause event) {
                CrewFragment.pauseMemberStatic(CrewFragment.this, getJob(CrewFragment.this), event.getCrewMember());
            }
        });

        registerIntent(CrewMemberComplete.class, new FAReceiver<CrewMemberComplete>() {
            @Override
            public void deliver(CrewMemberComplete event) {
                CrewFragment.completeMemberStatic(CrewFragment.this, event.getCrewMember());
            }
        });

        registerIntent(CrewMemberTravelStart.class, new FAReceiver<CrewMemberTravelStart>() {
            @Override
            public void deliver(CrewMemberTravelStart event) {
                final CrewMember member = event.getCrewMember();

                // Same gating as the start receiver, but popup 100 leads to startTravel.
                if (settings.isCicoEnabled() && settings.getUserUuid().equals(member.getUserId())) {
                    if (!dataStores.timeEntryStore.isClockedIn()) {
                        pendingMember = member;
                        new Popup(R.array.crap_track_time_to_job_travel, android.R.drawable.ic_dialog_info).showPopup(getFaActivity(), 100);
                    } else {
                        CrewFragment.startTravelStatic(CrewFragment.this, member);
                    }
                } else {
                    CrewFragment.startTravelStatic(CrewFragment.this, member);
                }

            }
        });

        registerIntent(CrewMemberTravelEnd.class, new FAReceiver<CrewMemberTravelEnd>() {
            @Override
            public void deliver(final CrewMemberTravelEnd event) {

                final CrewMember member = event.getCrewMember();

                // The popup is shown only for the user's own member while clocked in. The member
                // is held until the popup result arrives under request code 102.
                if (settings.isCicoEnabled() && settings.getUserUuid().equals(member.getUserId()) && dataStores.timeEntryStore.isClockedIn()) {
                    pendingMember = member;
                    new Popup(R.array.crap_track_time_from_job_travel, android.R.drawable.ic_dialog_info).showPopup(getFaActivity(), 102);
                } else {
                    CrewFragment.endTravelStatic(CrewFragment.this, event.getCrewMember());
                }

            }
        });
    }


    /**
     * A null list does nothing. Each user joins the crew, then all of them are placed in the slots
     * before one save and sync. Any exception, not only the crew-limit one, shows the crew-limit
     * message.
     */
    private void addUsers(List<User> users) {
        if (users != null) {
            try {
                for(User user : users){
                    job.addCrewMember(user);
                }
                job.addUsersToSlots(users);

                dataStores.jobStore.save(job);
                getFaActivity().requestSyncWithMode(getActivity(), 3);
            } catch (Exceptions.CrewMemberCantBeAddedException ex) {
                showMessage(R.string.crap_crew_limit);
            } catch (Exception ex) {
                showMessage(R.string.crap_crew_limit);
            }
        }
    }

    /**
     * On success it saves, collapses the expansion and calls onMemberChanged before syncing.
     * Failures are recorded, and a travel-end failure also shows a message. refreshCells runs in
     * every case, so the list reflects whatever the job now holds.
     */
    private void endTravel(CrewMember m) {

        try {
            job.endTravel(m.getUserId());

            dataStores.jobStore.save(job);

            setExpandedMember(null);

            onMemberChanged(m);

            FAActivity activity = getFaActivity();

            if (activity != null) {
                activity.requestSyncWithMode(activity, 3);
            }

        } catch (Exceptions.CrewMemberCantEndTravellingException e1) {
            CrashReporting.recordException(e1);
            showMessage(R.string.crap_job_cant_stop_travel);
        } catch (Exception e1) {
            CrashReporting.recordException(e1);
        }

        refreshCells();
    }

    /**
     * Every expansion change rebuilds the list through refreshCells.
     */
    private void setExpandedMember(CrewMember m) {
        expandedMember = m;
        refreshCells();
    }

    private void navigateBack() {
        // The back press is posted to the main looper instead of being called inline. It does
        // nothing if the activity is gone when the runnable runs.
        Handler refresh = new Handler(getActivity().getMainLooper());
        refresh.post(new Runnable() {
            public void run() {
                if (getFaActivity() != null) {
                    getFaActivity().onBackPressed();
                }
            }
        });
    }

    private boolean hasExpandedMember() {
        return expandedMember != null;
    }

    /**
     * A pausable member gets an input popup asking for the reason. user_ref rides in the popup
     * extras and returns with the typed text under request 33. Otherwise a locked job gets the
     * locked popup and any other case the cannot-pause message. The job argument is used only for
     * the lock check.
     */
    private void pauseMember(Job job, CrewMember m) {
        if (m.canPause()) {
            new Popup(R.array.crap_reason_for_pause).putExtra("user_ref", m.getUserId()).showInputPopupFromFragment(CrewFragment.this, 33);
        } else {
            if (job.isLockedForCurrentUser()) {
                new Popup(R.array.crap_cannot_edit_crew_locked).broadcast();
            } else {
                showMessage(R.string.crap_job_cant_pause);
            }
        }
        refreshCells();
    }

    /**
     * Hands the job and the chosen members to the activity's prompting assignment; nothing is
     * saved here.
     */
    private void removeMembers(final ArrayList<CrewMember> members) {
        getFaActivity().assignCrewMembersWithPrompt(job, members);
    }

    /**
     * Collapses first, then passes a one-element list to the activity; the job is not saved here.
     */
    private void completeMember(CrewMember m) {
        ArrayList<CrewMember> memberList = new ArrayList<CrewMember>();
        memberList.add(m);

        setExpandedMember(null);
        if (getFaActivity() != null) {
            getFaActivity().assignCrewMembers(job, memberList);
        }
    }

    /**
     * The travel end and the work start share the same today value, so travel stops at the moment
     * work begins. A failed travel end shows a message, but startJob is still tried. Only
     * JobCantBeStartedException is caught, and when it is thrown nothing is saved and the
     * expansion stays.
     */
    private void startWork(CrewMember m) {

        try {
            String memberRef = m.getUserId();
            DateTime today = DateUtils.today();

            if (m.isInTransit()) {
                try {
                    job.endTravelAt(memberRef, today);
                } catch (Exceptions.CrewMemberCantEndTravellingException e) {
                    CrashReporting.recordException(e);
                    showMessage(R.string.crap_job_cant_stop_travel);
                }
            }

            job.startJob(memberRef, today);
            dataStores.jobStore.save(job);
            setExpandedMember(null);
            onMemberChanged(m);
            SyncUtils.startSync(getContext(),true);
        } catch (Exceptions.JobCantBeStartedException e1) {
            CrashReporting.recordException(e1);
            showMessage(R.string.crap_job_cant_be_started);
        }
    }

    /**
     * A started member is first paused with the travel reason at today. A pause failure is only
     * printed, and travel begins anyway. A travel-start failure is recorded and shown, and the
     * cells refresh either way.
     */
    private void startTravel(CrewMember m) {
        try {
            if (m.isStarted()) {
                DateTime today = DateUtils.today();
                try {
                    job.pauseWithReason(m.getUserId(), getResources().getString(R.string.t_pause_reason_start_travel), today);
                } catch (Exceptions.JobCantBePausedException e1) {
                    e1.printStackTrace();
                }
            }

            job.beginTravel(m.getUserId());

            dataStores.jobStore.save(job);

            setExpandedMember(null);

            onMemberChanged(m);

            if (getFaActivity() != null) {
                getFaActivity().requestSyncWithMode(getFaActivity(), 3);
            }

        } catch (Exceptions.CrewMemberCantStartTravellingException e1) {
            CrashReporting.recordException(e1);
            showMessage(R.string.crap_job_cant_start_travel);
        }

        refreshCells();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {

        // Any result other than OK returns here, including results for codes this fragment does
        // not handle, so those never reach the superclass.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Popups report the user's choice in alert_positive_action; missing data counts as
        // declined.
        boolean popupConfirmed = false;

        if (data != null) {
            popupConfirmed = data.getBooleanExtra("alert_positive_action", false);
        }

        switch (requestCode) {
            case 15:
                removeMembers(data.<CrewMember>getParcelableArrayListExtra("crew_members"));
                break;
            case 16:
                List<User> addedMembers = data.getParcelableArrayListExtra("users");
                addUsers(addedMembers);
                break;

            // Reads back the reason text and the user_ref that pauseMember attached, then pauses
            // and saves. The member is fetched from the job by that reference before
            // onMemberChanged is called.
            case 33:
                String pauseReason;
                String memberRef;

                if (popupConfirmed) {
                    pauseReason = data.getStringExtra("input_text");
                    memberRef = data.getStringExtra("user_ref");
                    try {
                        job.pause(memberRef, pauseReason);
                        dataStores.jobStore.save(job);
                        setExpandedMember(null);
                        CrewMember m = job.getCrewMember(memberRef);
                        onMemberChanged(m);
                        getFaActivity().requestSyncWithMode(getFaActivity(), 3);
                    } catch (Exceptions.JobCantBePausedException e1) {
                        CrashReporting.recordException(e1);
                        showMessage(R.string.crap_job_cant_pause);
                    }
                }

                break;
            // On a confirmed start popup, work starts for pendingMember and a clock-in is
            // recorded. Any exception is recorded with a timestamp key and shown as a short toast.
            case 98:
                if (popupConfirmed) {
                    try {
                        CrewFragment.startWorkStatic(CrewFragment.this, pendingMember);
                        pendingMember = null;
                        dataStores.timeEntryStore.clockIn("clockin");
                    } catch (Exception e1) {
                        CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
                        CrashReporting.recordException(e1);
                        Toast.makeText(getContext(), R.string.crap_time_track_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Same as request 98, but it begins travel.
            case 100:
                if (popupConfirmed) {
                    try {
                        CrewFragment.startTravelStatic(CrewFragment.this, pendingMember);
                        pendingMember = null;
                        dataStores.timeEntryStore.clockIn("clockin");

                    } catch (Exception e1) {
                        CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
                        CrashReporting.recordException(e1);
                        Toast.makeText(getFaActivity(), R.string.crap_time_track_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // On a confirmed travel-end popup, travel ends for pendingMember and "clockout" is
            // passed to clockIn.
            case 102:
                if (popupConfirmed) {
                    CrewFragment.endTravelStatic(CrewFragment.this, pendingMember);
                    pendingMember = null;
                    dataStores.timeEntryStore.clockIn("clockout");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Job currentJob = FAApplication.getCurrentJob();
        // Acts only when a job is loaded, it has no unsaved changes, and a global current job
        // exists. A flagged substate on that global job sends the user back.
        if (job != null && !job.isDirty() && currentJob != null) {
            if (currentJob.isSubstateFlagged()) {
                navigateBack();
            }
        }
    }

    @Override
    protected void initFromArguments(Bundle args) {
        this.job = ParamUtils.getJobFromBundle(args);
    }


    @Override
    protected void populateCells(List<Cell> cells) {

        // The list is rebuilt from scratch. The job is then reloaded from the store that matches
        // its dirty flag, so the rows show the stored state.
        cells.clear();

        // refresh the job from the store
        job = (Job) JobStoreFactory.createJobStore(job.isDirty()).findMatching(job);

        List<CrewMember> members;
        int membersSize;

        // If the crew cannot be read, the failure is recorded and the list stays empty, without
        // even the header.
        try {
            members = job.getActiveCrew();
        } catch (Exception e) {
            CrashReporting.recordException(e);
            return;
        }

        membersSize = members.size();

        CrewHeaderCell header = new CrewHeaderCell();
        header.job = job;
        // Counts every active member, including those in state 5 that get no row below.
        header.crewCount = membersSize;
        // The header is locked when the job is locked for this user or not assigned to them.
        header.locked = job.isLockedForCurrentUser() || !job.isAssignedToCurrentUser();

        cells.add(header);

        // After the clear and the header this is 1. Highlighted rows are inserted at this index,
        // just under the header, so a later highlighted row lands above earlier ones.
        int headerIndex = cells.size();

        for (CrewMember m : members) {
            CrewRowCell row = new CrewRowCell();

            row.member = m;
            row.showExtras = m.getUserId().equals(job.getAssigneeRef());
            row.highlighted = m.getUserId().equals(settings.getUserUuid());
            //we need to enable when
            //the crew member is the logged in user and that user is assigned the job
            //or by the substate definition
            final String currentUserUuid = FAApplication.getSettings().getUserUuid();
            // Matches the check in the expand receiver; a member that fails it cannot be expanded
            // there.
            boolean enabled = ((job.isAssignedToCurrentUser() &&
                            (m.isBlocked(job) || m.getUserId().equals(currentUserUuid)))
                            ||
                            FAWorkflowPermissions.isCrewStateControlEnabled(job) &&
                            m.getUserId().equals(currentUserUuid));

            row.showDetails = enabled;
            //THIS FORCES ONLY A SINGLE CREW MEMBER TO BE SHOWN EXPANDED / SELECTED
            //immediately collapses the previous row when a new row switches into expanded mode
            row.selected = (hasExpandedMember() && row.member.getUserId().equals(expandedMember.getUserId()));
            //crew members in state 5 are not shown
            if (m.getStateCode() != 5) {
                //highlighted rows go right below the header
                if (row.highlighted) {
                    cells.add(headerIndex, row);
                } else {
                    cells.add(row);
                }
            }

            // The action cell follows its row. Under a highlighted row it goes to index 2;
            // otherwise it is appended at the end. The list then scrolls to it.
            if (row.selected) {
                CrewTimeActionsCell actions = new CrewTimeActionsCell();
                actions.member = row.member;
                actions.job = job;
                actions.showTravel = FAWorkflowPermissions.isTravelTimeEnabled(job);
                if (row.highlighted) {
                    cells.add(headerIndex + 1, actions);
                } else {
                    cells.add(actions);
                }
                scrollToPosition(cells.indexOf(actions));
            }
        }
    }

    @Override
    protected void saveEditors() {
        // no op
    }

    @Override
    protected String getTitle() {
        return getString(R.string.t_crew_subheading);
    }

    /**
     * Protected hook called after successful pause, start, travel start and travel end; it is
     * empty here and subclasses may override it.
     */
    protected void onMemberChanged(CrewMember m) {
        // nothing
    }

    public static class CrewMemberExpandOrContract extends CrewMemberEvent {
        public CrewMemberExpandOrContract() {
        }

        public CrewMemberExpandOrContract(CrewMember crewMember) {
            super(crewMember);
        }
    }

    public static class CrewMemberComplete extends CrewMemberEvent {
        public CrewMemberComplete() {
        }

        public CrewMemberComplete(CrewMember crewMember) {
            super(crewMember);
        }
    }


    public static class CrewMemberPause extends CrewMemberEvent {
        public CrewMemberPause() {
        }

        public CrewMemberPause(CrewMember crewMember) {
            super(crewMember);
        }
    }

    public static class CrewMemberStart extends CrewMemberEvent {
        public CrewMemberStart() {
        }

        public CrewMemberStart(CrewMember crewMember) {
            super(crewMember);
        }
    }

    public static class CrewMemberTravelStart extends CrewMemberEvent {
        public CrewMemberTravelStart() {
        }

        public CrewMemberTravelStart(CrewMember crewMember) {
            super(crewMember);
        }
    }

    public static class CrewMemberTravelEnd extends CrewMemberEvent {
        public CrewMemberTravelEnd() {
        }

        public CrewMemberTravelEnd(CrewMember crewMember) {
            super(crewMember);
        }
    }

    /**
     * Base for the crew member events; the member is stored as a parcelable under crew_member and
     * read back by getCrewMember.
     */
    public static abstract class CrewMemberEvent extends FAINTENT {
        public CrewMemberEvent() {
        }

        public CrewMemberEvent(final CrewMember crewMember) {
            putExtra("crew_member", crewMember);
        }

        public CrewMember getCrewMember() {
            return getParcelableExtra("crew_member");
        }

    }

    public static class CrewView extends FAINTENT {

    }

    /**
     * These static helpers forward to the private members; the anonymous receivers call them with
     * CrewFragment.this.
     */
    static CrewMember getExpandedMember(CrewFragment fragment) {
        return fragment.expandedMember;
    }

    static Job getJob(CrewFragment fragment) {
        return fragment.job;
    }

    static void endTravelStatic(CrewFragment fragment, CrewMember m) {
        fragment.endTravel(m);
    }

    static void setExpandedStatic(CrewFragment fragment, CrewMember m) {
        fragment.setExpandedMember(m);
    }

    static boolean hasExpanded(CrewFragment fragment) {
        return fragment.hasExpandedMember();
    }

    static void pauseMemberStatic(CrewFragment fragment, Job job, CrewMember m) {
        fragment.pauseMember(job, m);
    }

    static void completeMemberStatic(CrewFragment fragment, CrewMember m) {
        fragment.completeMember(m);
    }

    static void startWorkStatic(CrewFragment fragment, CrewMember m) {
        fragment.startWork(m);
    }

    static void startTravelStatic(CrewFragment fragment, CrewMember m) {
        fragment.startTravel(m);
    }
}
