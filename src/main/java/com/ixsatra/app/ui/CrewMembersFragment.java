/*
 * Shows a job's crew, or the users who could join it, as checkbox cells for one crew operation,
 * then commits the checked entries. initFromArguments reads the operation, the optional pause
 * reason and the job. populateCells builds the cells for that operation and caches them in
 * crewLists, so later rebuilds reuse the same cells and their checked state. Checkbox and
 * select-all intents drive updateActionState, which shows or hides the commit banner. The bottom
 * action calls performOperation, which either broadcasts the selection as a result intent or
 * changes the job itself, saves it, broadcasts a completion intent and requests a sync.
 */
package com.ixsatra.app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.FAConstants.CREW_OPERATION;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.CrewCheckboxCell;
import com.ixsatra.app.ui.cells.CrewListHeaderCell;
import com.ixsatra.app.ui.cells.CrewMemberCheckboxCell;
import com.ixsatra.app.ui.cells.CrewRowCell;
import com.ixsatra.app.ui.cells.JobReassignToWebappListCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.foundation.FAListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StateHistory;
import com.ixsatra.app.utils.SyncNotificationUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import hirondelle.date4j.DateTime;

import static com.ixsatra.app.FAConstants.CREW_OPERATION.COMPLETE;
import static com.ixsatra.app.FAConstants.CREW_OPERATION.PAUSE;
import static com.ixsatra.app.FAConstants.CREW_OPERATION.START;
import static com.ixsatra.app.FAConstants.CREW_OPERATION.TRAVEL_END;
import static com.ixsatra.app.FAConstants.CREW_OPERATION.TRAVEL_START;

/**
 * Lint's ParcelCreator check is silenced for this class, which declares no CREATOR field of its
 * own.
 */
@SuppressLint("ParcelCreator")
public class CrewMembersFragment extends FAListFragment {

    /**
     * Parsed once from the "operation" argument; it picks the branch taken in populateCells,
     * getTitle, performOperation and updateActionState.
     */
    private CREW_OPERATION operation;
    /**
     * May be null only when hosted by NewJobWizardActivity; among the list-building branches, only
     * PICK/ADD checks it for null before use.
     */
    private Job job;

    /**
     * Read from "pause_reason" and used only by the PAUSE branch of performOperation; null when
     * the argument is absent.
     */
    private String pauseReason;
    /**
     * Holds the cached checkbox cells; a null list inside it means that list has not been built
     * yet.
     */
    final private CrewMemberLists crewLists = new CrewMemberLists();



    /**
     * Registers crewLists with the base class at construction, so this one container instance is
     * used for the fragment's whole life.
     */
    public CrewMembersFragment() {
        setAutoSaveContainer(crewLists);
    }

    /**
     * members are the selectable member cells, skippedMembers are shown but not selectable, and
     * users are candidate users for PICK/ADD; getSelected* and setAllSelected read only members
     * and users.
     */
    private static class CrewMemberLists extends AutoSaveContainer {
        private List<CrewMemberCheckboxCell> members;
        private List<CrewMemberCheckboxCell> skippedMembers;
        private List<CrewCheckboxCell> users;
    }

    @Override
    protected void initFromArguments(Bundle bundle) {

        // valueOf throws if the argument is missing or is not an exact CREW_OPERATION name, so
        // every request intent below stores the enum's toString().
        operation = FAConstants.CREW_OPERATION.valueOf(bundle.getString("operation"));
        pauseReason = bundle.getString("pause_reason");
        job = ParamUtils.getJobFromBundle(bundle);
    }

    /**
     * Nothing to save here; the selection lives in the checkbox cells held by crewLists.
     */
    @Override
    protected void saveEditors() {
    }


    @Override
    protected void onBottomActionClicked() {
        // The bottom bar button commits whatever is currently checked.
        performOperation();
    }

    @Override
    protected void populateCells(List<Cell> cells) {

        // Leaves the screen when there is no job, unless running inside the new-job wizard; the
        // return keeps the cell list unchanged and the back press is posted rather than run
        // inline.
        if (job == null && !getActivity().getClass().equals(NewJobWizardActivity.class)) {
            goBackOnMainThread();
            return;
        }

        // The list is rebuilt from scratch on every call, but from cached cells, so checkbox state
        // carries over.
        cells.clear();

        // REASSIGN shows no header; for the other operations, allSelected is true only for START
        // and COMPLETE, and partiallySelected only for ADD and REMOVE.
        if (operation != CREW_OPERATION.REASSIGN) {
            CrewListHeaderCell headerCell = new CrewListHeaderCell();
            headerCell.allSelected = (operation == CREW_OPERATION.START || operation == CREW_OPERATION.COMPLETE);
            headerCell.partiallySelected = (operation == CREW_OPERATION.ADD || operation == CREW_OPERATION.REMOVE);
            cells.add(headerCell);
        }

        // Shared by the branches below; each branch that needs the crew fills it from
        // job.getActiveCrew().
        List<CrewMember> crewMembers = null;

        switch (operation) {
            case REASSIGN:

                // Stays 0 if getActiveCrew throws, which makes the branch show the no-crew text
                // and add no rows.
                int count = 0;

                try {
                    // get the current active crew
                    crewMembers = job.getActiveCrew();
                    count = crewMembers.size();
                } catch (Exception e) {
                    CrashReporting.recordException(e);
                    showMessage(R.string.tryAgainLater);
                }

                // The tip and the web-app reassign cell are always added, even when there is no
                // crew to list.
                TipCell tipCell = new TipCell();
                tipCell.text = getString(R.string.dossierAutoAssigneTip);
                cells.add(tipCell);

                JobReassignToWebappListCell reassignToWebAppCell = new JobReassignToWebappListCell();
                cells.add(reassignToWebAppCell);

                // With an empty crew, the tip text is replaced and the branch ends before the row
                // loop.
                if (count == 0) {
                    tipCell.text = getString(R.string.no_crew_to_reassign);
                    break;
                }

                tipCell.text = getString(R.string.dossierAutoAssigneTip);

                // Every active member except the logged user gets a reassign row; for example, a
                // crew of three that includes the logged user yields two rows.
                for (CrewMember crewMember : crewMembers) {
                    // skip the logged user
                    if (crewMember.getUserId().equals(FAApplication.getSettings().getUserUuid())) continue;

                    CrewRowCell crewRowCell = new CrewRowCell();
                    crewRowCell.member = crewMember;
                    crewRowCell.reassigning = true;
                    cells.add(crewRowCell);
                }
                break;
            // PICK falls through to ADD, so it builds the same user list and also logs the
            // ADD_CREW_MEMBER event.
            case PICK:

            case ADD:

                AnalyticSingleton.INSTANCE.logEvent(Actions.ADD_CREW_MEMBER);

                List<User> users;
                // The candidate list is built only once; later calls skip straight to adding the
                // cached cells.
                if (crewLists.users == null) {
                    crewLists.users = new ArrayList<>();
                    // When the setting reports "mobile", a user from User.createTemporary is used;
                    // otherwise the logged user is loaded from the user store by UUID.
                    User currentUser = FAApplication.getSettings().getUserUuidOrMobile().equals("mobile")
                            ? User.createTemporary()
                            : (User) FaDataStores.getInstance().userStore.get(FAApplication.getSettings().getUserUuid());

                    users = currentUser.getUsers();
                    // Break leaves the whole switch, so neither the slot tip nor any user cells
                    // are added on this call.
                    if (users.size() == 0) {
                        cells.add(new SimpleMessageCell(R.string.noMemberToAdd));
                        break;
                    }

                    // Without a job, as in the wizard, this set stays empty and every user is
                    // offered; if reading the crew throws, the set may be partial.
                    Set<User> currentCrew = new HashSet<>();
                    if(job!= null) {
                        try {
                            crewMembers = job.getActiveCrew();
                            for (CrewMember crewMember : crewMembers) {
                                currentCrew.add(crewMember.getUser());
                            }
                        } catch (Exception e) {
                            CrashReporting.recordException(e);
                        }
                    }

                    // Membership is tested with the users' equals/hashCode; for example, users A,
                    // B and C with B already in the crew give unchecked cells for A and C.
                    for (User user : users) {
                        // Skip users that are already in the crew
                        if (currentCrew.contains(user)) continue;
                        CrewCheckboxCell crewCheckboxCell = new CrewCheckboxCell(user, false, false);
                        crewLists.users.add(crewCheckboxCell);
                    }
                }

                // The tip needs a job, because its text depends on whether the job has upcoming
                // slots.
                if (this.job != null) {
                    TipCell tip = new TipCell();
                    tip.text = job.hasUpcomingSlots()
                            ? getString(R.string.assign_upcoming_slot_message)
                            : getString(R.string.assign_over_slot_message);
                    cells.add(tip);
                }

                for (CrewCheckboxCell crewCheckboxCell : crewLists.users) {
                    cells.add(crewCheckboxCell);
                }

                break;

            case REMOVE:

                // Logged on every rebuild of the list, not only on the first.
                AnalyticSingleton.INSTANCE.logEvent(Actions.REMOVE_CREW_MEMBER);

                // Split is computed once; if getActiveCrew throws, both lists stay empty and are
                // reused as empty afterwards.
                if (crewLists.members == null) {

                    crewLists.members = new ArrayList<>();
                    crewLists.skippedMembers = new ArrayList<>();
                    try {
                        // get the current active crew
                        crewMembers = this.job.getActiveCrew();

                        // The logged user is never listed for removal.
                        for (CrewMember crewMember : crewMembers) {
                            // skip the logged user
                            if (crewMember.getUserId().equals(FAApplication.getSettings().getUserUuid())) continue;
                            // Members for which isBlocked(job) returns true become selectable; all
                            // others go into skippedMembers.
                            if (!crewMember.isBlocked(this.job))
                                crewLists.skippedMembers.add(new CrewMemberCheckboxCell(crewMember, false));
                            else
                                crewLists.members.add(new CrewMemberCheckboxCell(crewMember, false));
                        }

                    } catch (Exception e) {
                        CrashReporting.recordException(e);
                    }
                }

                // Selectable cells come first, in crew order.
                for (CrewMemberCheckboxCell checkboxCell : crewLists.members)
                    cells.add(checkboxCell);

                // Non-selectable members appear only after their explanatory tip and are marked
                // unselectable each time they are added.
                if (crewLists.skippedMembers.size() > 0) {
                    cells.add(new TipCell(getString(R.string.RemoveBlockedTip)));
                    for (CrewMemberCheckboxCell checkboxCell : crewLists.skippedMembers) {
                        checkboxCell.setSelectable(false);
                        cells.add(checkboxCell);
                    }
                }

                break;
            case START:
            case PAUSE:
            case COMPLETE:
            case TRAVEL_START:
            case TRAVEL_END:


                // Shared path for the five state-changing operations; the lists are built once,
                // and an exception leaves them empty for good.
                if (crewLists.members == null) {
                    crewLists.members = new ArrayList<>();
                    crewLists.skippedMembers = new ArrayList<>();

                    try {

                        // get the current active crew
                        crewMembers = this.job.getActiveCrew();
                        String loggedUserId = FAApplication.getSettings().getUserUuid();

                        CrewMemberCheckboxCell checkboxCell;
                        for (CrewMember crewMember : crewMembers) {

                            // A member is listed only if eligible for the operation: START needs
                            // canStart or in transit, and not done; PAUSE needs canPause; COMPLETE
                            // needs canComplete or in transit; TRAVEL_START needs
                            // canStartTravel(job); TRAVEL_END needs in transit.
                            if ((this.operation == START && ((crewMember.canStart() || crewMember.isInTransit()) && !crewMember.isDone()))
                                    || (this.operation == PAUSE && crewMember.canPause())
                                    || (this.operation == COMPLETE && (crewMember.canComplete() || crewMember.isInTransit()))
                                    || (this.operation == TRAVEL_START && crewMember.canStartTravel(this.job))
                                    || (this.operation == TRAVEL_END && crewMember.isInTransit())) {
                                checkboxCell = new CrewMemberCheckboxCell(crewMember, false, operation);
                                // The logged user is inserted at index 0 without the isBlocked
                                // test, so it is always selectable and first; for crew [X, me, Y]
                                // with isBlocked true for X and false for Y, members is [me, X]
                                // and skipped is [Y].
                                if (crewMember.getUserId().equals(loggedUserId)) {
                                    crewLists.members.add(0, checkboxCell);
                                } else if (crewMember.isBlocked(this.job))
                                    crewLists.members.add(checkboxCell);
                                else {
                                    // Unlike REMOVE, these cells are made unselectable once, when
                                    // they are built.
                                    checkboxCell.setSelectable(false);
                                    crewLists.skippedMembers.add(checkboxCell);
                                }

                            }
                        }

                    } catch (Exception e) {
                        CrashReporting.recordException(e);
                    }
                }

                // Eligible selectable members, followed by the skipped ones under their tip.
                for (CrewMemberCheckboxCell checkboxCell : crewLists.members) cells.add(checkboxCell);

                if (crewLists.skippedMembers.size() > 0) {
                    cells.add(new TipCell(getString(R.string.JobWillStartLaterForThem)));
                    for (CrewMemberCheckboxCell checkboxCell : crewLists.skippedMembers) {
                        cells.add(checkboxCell);
                    }
                }

                break;
        }

        // runOnUiThread runs at once when already on the UI thread and queues otherwise; isAdded
        // skips the update if the fragment was detached before the queued run.
        getFaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAdded())
                        updateActionState();
                } catch (Exception e) {
                    CrashReporting.recordException(e);
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Hides the commit banner set by updateActionState before the base pause logic runs; a
        // failure is only recorded.
        getFaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getFaActivity().hideBannerAsync();
                } catch (Exception e) {
                    CrashReporting.recordException(e);
                }
            }
        });
        super.onPause();
    }

    @Override
    protected String getTitle() {

        // Maps each operation to its list title; default covers any other enum value.
        switch (operation) {
            case PICK:
                return getString(R.string.listTitleAdd);
            case ADD:
                return getString(R.string.listTitleAddCrewMembers);
            case REMOVE:
                return getString(R.string.listTitleRemoveCrewMembers);
            case START:
                return getString(R.string.listTitleStartCrewMembers);
            case PAUSE:
                return getString(R.string.pause_job);
            case COMPLETE:
                return getString(R.string.listTitleCompleteCrewMembers);
            case REASSIGN:
                return getString(R.string.reassigner);
            case TRAVEL_START:
                return getString(R.string.begin_travel_complete);
            case TRAVEL_END:
                return getString(R.string.complete_travel);
            default:
                return getString(R.string.listTitleAdd);
        }
    }

    /**
     * Posting to the main looper defers the back press until after the current call returns; the
     * null check covers losing the activity before the post runs, but getActivity() must be
     * non-null when posting.
     */
    private void goBackOnMainThread() {
        new Handler(getActivity().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getFaActivity() != null) getFaActivity().onBackPressed();
            }
        });
    }

    /**
     * Get the current selected crew members (selected by the cell checkboxes)
     *
     * @return a list of selected crew members.
     */
    private ArrayList<CrewMember> getSelectedCrewMembers() {

        // Null means the member list was never built, as for PICK, ADD or REASSIGN; skipped
        // members are never returned, and the order follows the list, logged user first.
        if (crewLists.members == null) return null;

        // collect all checked crew members
        final ArrayList<CrewMember> crewMembers = new ArrayList<>();

        for (CrewMemberCheckboxCell cell : crewLists.members) {
            if (cell.isChecked()) {
                crewMembers.add(cell.getMember());
            }
        }

        return crewMembers;
    }

    /**
     * Get the currently selected users to be added to the crew.
     *
     * @return a list of selected users.
     */
    private ArrayList<User> getSelectedUsers() {
        // Null means the user list was never built; only checked cells are returned, in list
        // order.
        if (crewLists.users == null) return null;

        final ArrayList<User> users = new ArrayList<>();

        for (CrewCheckboxCell cell : crewLists.users) {
            if (cell.isChecked()) {
                users.add(cell.getUser());
            }
        }

        return users;
    }

    /**
     * Perform the required operation when a user clicks the commit button on the bar.
     */
    private void performOperation() {

        switch (operation) {

            // No commit step for REASSIGN; updateActionState keeps its banner hidden.
            case REASSIGN:
                break;
            case PICK:
            case ADD:
                // Only broadcasts the checked users; the job is not changed here.
                CrewPicked crewPicked = new CrewPicked(getSelectedUsers());
                crewPicked.broadcast();
                break;

            case REMOVE:

                ArrayList<CrewMember> removedMemberList = getSelectedCrewMembers();
                // One state history of the job serves the checks for every selected member.
                StateHistory stateHistory = StateHistory.create(job);

                // The first failing member aborts the whole removal with a popup, so nothing is
                // removed; a member is refused if the job has accomplished items referencing it,
                // if its state code is not 1, if its flags equal 16, or if it has positive active
                // minutes or transit time, so a member with code 1, flags 0 and 5 active minutes
                // is refused.
                for(CrewMember member : removedMemberList){
                    if(job.hasAccomplishedWithRef(member.getUserId())){
                        new Popup(R.array.crew_member_has_tasks).startPopup(getActivity());
                        return;
                    }else if (member.getStateCode() != 1
                                || member.getStateFlags() == 16
                                || (stateHistory.getActiveMinutes(member.getUserId()) != null && stateHistory.getActiveMinutes(member.getUserId()) > 0L)
                                || (stateHistory.getTransitTime(member.getUserId()) != null && stateHistory.getTransitTime(member.getUserId()) > 0L)){
                        new Popup(R.array.crew_member_cannot_remove_active).startPopup(getActivity());
                        return;
                    }
                }

                // The selection is collected again; it matches the list checked above, because
                // nothing changed in between.
                CrewToRemove crewRemoved = new CrewToRemove(getSelectedCrewMembers());
                crewRemoved.broadcast();
                break;

            case START:
            case PAUSE:
            case TRAVEL_START:
            case TRAVEL_END:
                // Each member's change is applied to the in-memory job, and the job is saved once
                // after the loop; if one of the caught exceptions is thrown midway, the save and
                // the broadcasts are skipped.
                final List<CrewMember> members = getSelectedCrewMembers();
                final List<String> nonLoggedWorkerNames = new ArrayList<>();
                try {
                    for (CrewMember member : members) {
                        // Names of selected members other than the logged user, used for the sync
                        // notification below.
                        if (!member.getUserId().equals(FAApplication.getSettings().getUserUuid()))
                            nonLoggedWorkerNames.add(member.getUser().getUserName());
                        switch (operation) {
                            case START:
                                // One timestamp is used so that, for a member in transit, travel
                                // ends at the same instant the job starts.
                                String userId = member.getUserId();
                                DateTime now = DateUtils.today();
                                if (member.isInTransit()) {
                                    job.endTravelAt(userId, now);
                                }
                                job.startJob(userId, now);
                                // The logged user is clocked in on start only when isCicoEnabled()
                                // is true and the time entry store reports no clock-in.
                                if(userId.equals(FAApplication.getSettings().getUserUuid()) && FAApplication.getSettings().isCicoEnabled() && !FaDataStores.getInstance().timeEntryStore.isClockedIn()){
                                    FaDataStores.getInstance().timeEntryStore.clockIn("clockin");
                                }
                                break;
                            case PAUSE:
                                job.pause(member.getUserId(), pauseReason);
                                break;
                            case TRAVEL_START:
                                // A started member is first paused with the travel reason, so the
                                // pause and the travel both apply to that member.
                                if (member.isStarted()) {
                                    DateTime pauseTime = DateUtils.today();
                                    job.pauseWithReason(member.getUserId(), getResources().getString(R.string.reason_TRAVEL), pauseTime);
                                }
                                job.beginTravel(member.getUserId());
                                // The same clock-in rule as START applies when the logged user
                                // begins travel.
                                if(member.getUserId().equals(FAApplication.getSettings().getUserUuid()) && FAApplication.getSettings().isCicoEnabled() && !FaDataStores.getInstance().timeEntryStore.isClockedIn()){
                                    FaDataStores.getInstance().timeEntryStore.clockIn("clockin");
                                }
                                break;
                            case TRAVEL_END:
                                job.endTravel(member.getUserId());
                                break;
                        }
                    }

                    // Saved once, after all members were changed without one of the caught
                    // exceptions.
                    FaDataStores.getInstance().jobStore.save(job);

                    // Each operation announces its completion with its own intent class; receivers
                    // register by class.
                    if (operation == START) {
                        new CrewStarted().broadcast();
                    } else if (operation == PAUSE) {
                        new CrewPaused().broadcast();
                    } else if (operation == TRAVEL_START) {
                        new CrewTravelStarted().broadcast();
                    } else if (operation == TRAVEL_END) {
                        new CrewTravelEnded().broadcast();
                    }

                    // For example, selecting the logged user plus Worker1 and Worker2 yields the
                    // message built from "Worker1, Worker2"; with only the logged user selected,
                    // no notification is shown.
                    if (nonLoggedWorkerNames.size() > 0) {
                        String title = getString(R.string.sync_pending_heading);
                        String workerNames = TextUtils.join(", ", nonLoggedWorkerNames);
                        String message = getString(R.string.sync_pending_body, workerNames);
                        SyncNotificationUtils.showNotification(getActivity().getApplicationContext(), SyncNotificationUtils.defaultNotificationId, title, message, false, R.drawable.logo);
                    }

                    getFaActivity().requestSyncWithMode(getFaActivity(), 3);

                } catch (Exceptions.JobCantBeStartedException e) {
                    CrashReporting.recordException(e);
                    showMessage(R.string.jobWorkFlowSystemCantAccomplishMessage);
                } catch (Exceptions.JobCantBePausedException e) {
                    CrashReporting.recordException(e);
                    showMessage(R.string.jobWorkFlowPauseAction);
                } catch (Exceptions.CrewMemberCantStartTravellingException e) {
                    CrashReporting.recordException(e);
                    showMessage(R.string.crewMemberCantStartTravelingMessage);

                } catch (Exceptions.CrewMemberCantEndTravellingException e) {
                    CrashReporting.recordException(e);
                    showMessage(R.string.crewMemberCantEndTravelingMessage);
                }

                break;
            case COMPLETE:

                // COMPLETE only broadcasts the checked members; the job is not changed here.
                CrewToComplete crewToComplete = new CrewToComplete(getSelectedCrewMembers());
                crewToComplete.broadcast();
                break;
        }

    }

    /**
     * Update the state of the interface given the current internal state.
     */
    private void updateActionState() {

        boolean actionEnabled = false;

        // A title of 0 means none chosen yet; the fall-through cases below rely on this.
        int title = 0;

        switch (operation) {
            // REASSIGN leaves actionEnabled false, so the banner is hidden.
            case REASSIGN:
                break;
            case PICK:
                title = R.string.crew_pick_title;
                // picking is always allowed, even without a selection
                actionEnabled = true;
                break;
            case ADD:
                if (title == 0) title = R.string.crew_add_title;

                ArrayList<User> users = getSelectedUsers();
                // Enabled only when at least one candidate user is checked.
                actionEnabled = (users != null && users.size() > 0);
                break;

            // The cases fall through from here to TRAVEL_END, and each sets the title only if
            // still 0, so the entry case keeps its own title; for example, PAUSE gets
            // crew_pause_title and then reaches the shared selection check.
            case REMOVE:
                title = R.string.crew_remove_title;

            case START:
                if(title == 0) title = R.string.crew_start_title;

            case PAUSE:
                if(title == 0) title = R.string.crew_pause_title;

            case COMPLETE:

                if(title==0) title = R.string.crew_complete_title;

            case TRAVEL_START:
                if (title == 0) title = R.string.crew_travel_start_title;

            case TRAVEL_END:
                if (title == 0) title = R.string.crew_travel_end_title;

                ArrayList<CrewMember> crewMembers = getSelectedCrewMembers();
                // Enabled when at least one selectable member is checked.
                actionEnabled = (crewMembers != null && crewMembers.size() > 0);
                break;
        }

        if(actionEnabled){
            // The banner shows the operation's title, or the generic done text if no title was
            // set.
            getFaActivity().showBannerMessage(getString(title > 0 ? title : R.string.done));
        }else{
            getFaActivity().hideBannerAsync();
        }
    }

    /**
     * Checks or unchecks every selectable member cell and every user cell; skipped members are
     * left as they are, and the list is refreshed afterwards.
     */
    private void setAllSelected(boolean value) {

        if (crewLists.members != null) {
            for (CrewMemberCheckboxCell cell : crewLists.members) {
                cell.setChecked(value);
            }
        }

        if (crewLists.users != null) {
            for (CrewCheckboxCell cell : crewLists.users) {
                cell.setChecked(value);
            }
        }
        refreshCells();
    }

    /**
     * Any user checkbox change re-evaluates the banner, but only while the fragment is attached.
     */
    private FAReceiver<CrewCheckboxCell.CrewCheckboxChanged> crewCheckboxReceiver = new FAReceiver<CrewCheckboxCell.CrewCheckboxChanged>() {
        @Override
        public void deliver(CrewCheckboxCell.CrewCheckboxChanged data) {
            if (isAdded()) updateActionState();
        }
    };

    /**
     * Any member checkbox change re-evaluates the banner under the same isAdded guard.
     */
    private FAReceiver<CrewMemberCheckboxCell.CrewMemberCheckboxChanged> crewMemberCheckboxReceiver = new FAReceiver<CrewMemberCheckboxCell
            .CrewMemberCheckboxChanged>() {
        @Override
        public void deliver(CrewMemberCheckboxCell.CrewMemberCheckboxChanged data) {
            if (isAdded()) updateActionState();
        }
    };

    /**
     * Select-all and deselect-all apply to both cached lists at once.
     */
    private FAReceiver<CrewSelectAll> selectAllReceiver = new FAReceiver<CrewSelectAll>() {
        @Override
        public void deliver(CrewSelectAll data) {
            setAllSelected(true);
        }
    };

    private FAReceiver<CrewDeselectAll> deselectAllReceiver = new FAReceiver<CrewDeselectAll>() {
        @Override
        public void deliver(CrewDeselectAll data) {
            setAllSelected(false);
        }
    };

    @Override
    protected void registerIntentReceivers() {

        // The base receivers are registered first, then the four crew selection receivers.
        super.registerIntentReceivers();

        registerIntent(CrewCheckboxCell.CrewCheckboxChanged.class, crewCheckboxReceiver);
        registerIntent(CrewMemberCheckboxCell.CrewMemberCheckboxChanged.class, crewMemberCheckboxReceiver);
        registerIntent(CrewSelectAll.class, selectAllReceiver);
        registerIntent(CrewDeselectAll.class, deselectAllReceiver);
    }

    public static class CrewPick extends FAINTENT {

        /**
         * Carries only the operation name and no job_uuid extra, unlike the other request intents
         * below.
         */
        public CrewPick() {
            putExtra("operation", CREW_OPERATION.PICK.toString());
        }

    }

    /**
     * The empty constructor is for the receiving side; the "users" key written here is the one
     * getUsers reads.
     */
    public static class CrewPicked extends FAINTENT {

        public CrewPicked() {
        }

        public CrewPicked(ArrayList<User> users) {
            putParcelableArrayListExtra("users", users);
        }

        public ArrayList<User> getUsers() {
            return getParcelableArrayListExtra("users");
        }

    }

    public static class CrewAdd extends FAINTENT {

        public CrewAdd() {
        }

        /**
         * Request intents carry the operation's enum name, which initFromArguments parses with
         * valueOf, plus the job UUID.
         */
        public CrewAdd(Job job) {
            putExtra("operation", CREW_OPERATION.ADD.toString());
            putExtra("job_uuid", Job.uuidOf(job));
        }

    }

    public static class CrewRemove extends FAINTENT {

        public CrewRemove() {
        }

        public CrewRemove(Job job) {
            putExtra("operation", CREW_OPERATION.REMOVE.toString());
            putExtra("job_uuid", Job.uuidOf(job));
        }

    }

    /**
     * Uses the same "crew_members" key as CrewToComplete; the intent's class tells the two apart.
     */
    public static class CrewToRemove extends FAINTENT {

        public CrewToRemove() {
        }

        public CrewToRemove(ArrayList<CrewMember> crewMembers) {
            putParcelableArrayListExtra("crew_members", crewMembers);
        }

    }

    public static class CrewStart extends FAINTENT {

        public CrewStart() {
        }

        public CrewStart(Job job) {
            putExtra("operation", CREW_OPERATION.START.toString());
            putExtra("job_uuid", Job.uuidOf(job));
        }

    }

    /**
     * Signals completion without extras; CrewPaused, CrewTravelStarted and CrewTravelEnded work
     * the same way.
     */
    public static class CrewStarted extends FAINTENT {

    }

    /**
     * Broadcast to check every selectable entry; handled by selectAllReceiver.
     */
    public static class CrewSelectAll extends FAINTENT {

    }

    /**
     * Broadcast to uncheck every selectable entry; handled by deselectAllReceiver.
     */
    public static class CrewDeselectAll extends FAINTENT {

    }

    public static class CrewPause extends FAINTENT {

        public CrewPause() {
        }

        /**
         * The pause reason travels in the request and is applied to each member by the PAUSE
         * branch of performOperation.
         */
        public CrewPause(Job job, String pauseReason) {
            putExtra("operation", CREW_OPERATION.PAUSE.toString());
            putExtra("job_uuid", Job.uuidOf(job));
            putExtra("pause_reason", pauseReason);
        }

    }

    public static class CrewPaused extends FAINTENT {

    }

    public static class CrewComplete extends FAINTENT {

        public CrewComplete() {
        }

        public CrewComplete(Job job) {
            putExtra("operation", CREW_OPERATION.COMPLETE.toString());
            putExtra("job_uuid", Job.uuidOf(job));
        }

    }

    public static class CrewToComplete extends FAINTENT {

        public CrewToComplete() {
        }

        public CrewToComplete(ArrayList<CrewMember> crewMembers) {
            putParcelableArrayListExtra("crew_members", crewMembers);
        }

    }

    public static class CrewPickToReassign extends FAINTENT {
        public CrewPickToReassign() {
        }

        /**
         * Opens the screen in REASSIGN mode for the given job.
         */
        public CrewPickToReassign(Job job) {
            putExtra("operation", CREW_OPERATION.REASSIGN.toString());
            putExtra("job_uuid", Job.uuidOf(job));
        }
    }

    public static class CrewPickedToReassign extends FAINTENT {
        public CrewPickedToReassign() {
        }

        /**
         * Carries one chosen user under "user", the key getUser reads back.
         */
        public CrewPickedToReassign(User user) {
            putExtra("user", user);
        }

        public User getUser() {
            return getParcelableExtra("user");
        }
    }

    public static class CrewTravelStart extends FAINTENT {
        public CrewTravelStart() {
        }

        /**
         * Opens the screen for starting travel, listing members for whom canStartTravel(job) is
         * true.
         */
        public CrewTravelStart(Job job) {
            putExtra("operation", CREW_OPERATION.TRAVEL_START.toString());
            putExtra("job_uuid", Job.uuidOf(job));
        }
    }

    public static class CrewTravelStarted extends FAINTENT {
    }

    public static class CrewTravelEnd extends FAINTENT {
        public CrewTravelEnd() {
        }

        /**
         * Opens the screen for ending travel, listing only members currently in transit.
         */
        public CrewTravelEnd(Job job) {
            putExtra("operation", CREW_OPERATION.TRAVEL_END.toString());
            putExtra("job_uuid", Job.uuidOf(job));
        }
    }

    public static class CrewTravelEnded extends FAINTENT {
    }
}
