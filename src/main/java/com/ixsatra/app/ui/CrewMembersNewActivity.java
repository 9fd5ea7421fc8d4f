/*
 * Shows a checklist of the selected job's active crew, filtered for one crew operation, and
 * returns the user ids of the members picked. onCreate reads the operation to set the title and
 * action label and applies operation-specific filters. It then uses classifyMember to split the
 * remaining members into assignable and other members. The adapter list holds a null header row,
 * the assignable members, then a null separator and the others if there are any, and
 * otherStartIndex marks the separator position. The adapter receives this activity as its checkbox
 * callback. The selection methods keep selectedUuids current and call refreshSnackbar, whose
 * action button finishes with the selected ids and the pause reason.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.interfaces.CheckboxCommunicatorCrewMembers;
import com.ixsatra.app.ui.foundation.FAJobBaseActivity;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.google.android.material.snackbar.Snackbar;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CrewMembersNewActivity extends FAJobBaseActivity implements CheckboxCommunicatorCrewMembers {

    // Arrays/Lists
    private List<CrewMember> adapterItems;
    /**
     * User ids of ticked members; as a set, ticking the same member twice keeps one entry, and the
     * snackbar's count is its size.
     */
    private HashSet<String> selectedUuids;
    private ArrayList<CrewMember> assignableMembers;
    private ArrayList<CrewMember> otherMembers;
    // IDs and values
    private String currentUserId = FAApplication.getSettings().getUserUuid();
    /**
     * Label for the snackbar's action button, set in onCreate from the operation, and only while
     * the action bar exists.
     */
    private String actionText;
    /**
     * Only the pause operation fills this, yet it is put on every result, so other operations
     * return it as null.
     */
    private String pauseReason;

    // UI Elements
    private RecyclerView recyclerView;
    private Snackbar snackbar;
    /**
     * Adapter position just past the assignable rows, where the separator sits if there are other
     * members; rows 1 to otherStartIndex - 1 are assignable members.
     */
    private int otherStartIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The operation extra chooses the title, the action label and the filter below, and is
        // also handed to the adapter.
        String action = getIntent().getExtras().getString("operation");
        setContentView(R.layout.crew_activity);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // An operation outside these five cases leaves the default title and a null
            // actionText.
            switch (action) {
                case "begin_travel":
                    actionBar.setTitle(R.string.begin_travel_action);
                    actionText = getString(R.string.crew_begin_action);
                    break;
                case "end_travel":
                    actionBar.setTitle(R.string.end_travel_action);
                    actionText = getString(R.string.crew_end_action);
                    break;
                case "complete":
                    actionBar.setTitle(R.string.complete_action);
                    actionText = getString(R.string.crew_complete_action);
                    break;
                case "pause":
                    actionBar.setTitle(R.string.pause_action);
                    actionText = getString(R.string.crew_pause_action);
                    pauseReason = getIntent().getExtras().getString("pause_reason");
                    break;
                case "start":
                    actionBar.setTitle(R.string.start_action);
                    actionText = getString(R.string.crew_start_action);
                    break;
            }
        }

        if(toolbar != null){
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        adapterItems = new ArrayList<>();
        selectedUuids = new HashSet<>();
        // Position 0 is the header row, which has no member, so member rows start at 1.
        adapterItems.add(null);

        // Get list of crew members
        List<CrewMember> activeCrewList = Selected.selectedJob.getActiveCrew();
        assignableMembers = new ArrayList<>();
        otherMembers = new ArrayList<>();

        // If performing a START action, only:
        // - include crew members that can start, or that are in transit
        // - do not include crew members who are done
        if (action.equals("start")){
            for (CrewMember crewMember : activeCrewList) {
                // For example, a member who is in transit but cannot start is kept, while any
                // member marked done is dropped even if canStart is true.
                if ((!crewMember.canStart() && !crewMember.isInTransit())
                        || crewMember.isDone()) {
                    continue;
                }
                classifyMember(crewMember);
            }
        }
        // If performing a COMPLETE action, only:
        // - include crew members who worked this job
        // - do not include crew members who are already completed
        else if (action.equals("complete")) {
            for (CrewMember crewMember : activeCrewList) {
                if (!crewMember.hasWorked()) {
                    continue;
                }
                // Ensure the crew member is not completed
                if (crewMember.isDone()) {
                    continue;
                }
                classifyMember(crewMember);
            }
        }
        // If performing a PAUSE action, only:
        // - include crew members who can be paused
        else if (action.equals("pause")) {
            for (CrewMember crewMember : activeCrewList) {
                if (!crewMember.canPause()) {
                    continue;
                }
                classifyMember(crewMember);
            }
        }
        // If performing a BEGIN TRAVEL action, only:
        // - include crew members who can begin travel on this job
        else if (action.equals("begin_travel")) {
            for (CrewMember crewMember : activeCrewList) {
                // Unlike the other filters, travel eligibility depends on the job, so the selected
                // job is passed in.
                if (!crewMember.canStartTravel(Selected.selectedJob)) {
                    continue;
                }
                classifyMember(crewMember);
            }
        }

        // If performing a END TRAVEL action, only:
        // - include crew members who are currently traveling
        else if (action.equals("end_travel")) {
            for (CrewMember crewMember : activeCrewList) {
                if (!crewMember.isInTransit()) {
                    continue;
                }
                classifyMember(crewMember);
            }
        }

        // If the operation matched no branch, both lists are empty and only the header row
        // remains, which shows the empty view.
        adapterItems.addAll(assignableMembers);
        // Example: with 3 assignable members at positions 1 to 3, otherStartIndex is 4; the
        // separator goes there if there are other members, whose rows then start at 5.
        otherStartIndex = assignableMembers.size() + 1;
        if (otherMembers.size() > 0) {
            adapterItems.add(null);
            adapterItems.addAll(otherMembers);
        }

        View emptyView = findViewById(R.id.richText_empty);
        if(emptyView != null) {
            // A size of 1 means only the header row exists: no member ended up in either group.
            if (adapterItems.size() == 1) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }


        // Get instance of RecyclerView
        recyclerView = findViewById(R.id.list);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
        }

        // Set up RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Whether the job has travel time enabled is computed once here and handed to the adapter
        // along with the list and operation.
        boolean travelEnabled = FAWorkflowPermissions.isTravelTimeEnabled(Selected.selectedJob);
        MyCrewMemberRecyclerViewAdapter adapter = new MyCrewMemberRecyclerViewAdapter(
            adapterItems,
            this,
            otherStartIndex,
            travelEnabled,
            action);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Order matters: members without a user are dropped first, because the later checks read the
     * user's uuid.
     */
    private void classifyMember(CrewMember crewMember) {
        // If crew member isn't attached to a user, continue
        if (crewMember.getUser() == null) {
            return;
        }

        // Crew members not assigned to the current job, other than
        // the current user, are listed separately
        if (!Selected.selectedJob.isCrewMemberAssigned(crewMember.getUserId())
            && (!crewMember.getUser().getUuid().equals(currentUserId))) {
            otherMembers.add(crewMember);
            return;
        }

        // The current user is listed first
        if (crewMember.getUser().getUuid().equals(currentUserId)) {
            // Inserting at 0 puts the current user ahead of members added earlier; members that
            // come later are appended after it.
            assignableMembers.add(0, crewMember);
            return;
        }

        assignableMembers.add(crewMember);
    }

    private void refreshSnackbar() {
        // The header holder is found only while its row is laid out; when it is scrolled away, its
        // checkbox is not synced here.
        MyCrewMemberRecyclerViewAdapter.ViewHolderHeader headerHolder = (MyCrewMemberRecyclerViewAdapter.ViewHolderHeader) recyclerView.findViewHolderForAdapterPosition(0);
        if (headerHolder != null) {
            headerHolder.checkBox.setChecked(isAllSelected());
        }
        // The snackbar is built on first use with the current count; later calls only update its
        // text.
        if (snackbar == null) {
            snackbar = Snackbar.make(
                    recyclerView,
                    MessageFormat.format(
                            getResources().getString(
                                    R.string.cells_crew_members_selected_count),
                            selectedUuids.size()),
                    Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(actionText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The set is copied into an ArrayList because the result extra needs one; the
                    // HashSet's iteration order sets the list order.
                    ArrayList<String> list = new ArrayList<>();
                    for (String item : selectedUuids) {
                        list.add(item);
                    }
                    Intent resultIntent = new Intent();
                    resultIntent.putStringArrayListExtra("crew_members_uuids", list);
                    resultIntent.putExtra("pause_reason", pauseReason);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }).setActionTextColor(getResources().getColor(R.color.coppertone));
        } else {
            snackbar.setText(
                    MessageFormat.format(
                            getResources().getString(
                                    R.string.cells_crew_members_selected_count),
                            selectedUuids.size()));
        }

        // Any selection keeps the snackbar visible; an empty selection dismisses it and drops the
        // reference, so the next tick builds a new one.
        if (selectedUuids.size() > 0) {
            if (!snackbar.isShown()) {
                snackbar.show();
            }
        } else if (selectedUuids.size() == 0) {
            // dismiss snackbar
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }
        }
    }

    /**
     * Example: with 4 assignable and 2 other members, all four assignable members must be ticked.
     */
    public boolean isAllSelected() {
        // Only assignable members count; ticked members below the separator do not
        for (CrewMember member : assignableMembers) {
            if (!selectedUuids.contains(member.getUserId())) {
                return false;
            }
        }
        // With no assignable members the loop does not run and the result is true.
        return true;
    }

    /**
     * Updates the selection over assignable rows 1 to otherStartIndex - 1. Members below the
     * separator keep their current state here. On a manual click the header box is flipped
     * first, and its new state decides between selecting and clearing.
     */
    public void selectAllMembers(CheckBox headerCheckbox, boolean manuallyClicked) {
        if (manuallyClicked) {
            headerCheckbox.setChecked(!headerCheckbox.isChecked());
        }

        for (int i = 1; i < otherStartIndex; i++) {
            // A holder is null when its row is not laid out; the uuid set is still updated from
            // adapterItems, so the selection also covers rows off screen.
            MyCrewMemberRecyclerViewAdapter.ViewHolderCrewMember holder = (MyCrewMemberRecyclerViewAdapter.ViewHolderCrewMember) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                holder.checkBox.setChecked(headerCheckbox.isChecked());
            }

            if (headerCheckbox.isChecked()) {
                selectedUuids.add(adapterItems.get(i).getUserId());
            } else {
                selectedUuids.remove(adapterItems.get(i).getUserId());
            }
        }

        refreshSnackbar();
    }


    /**
     * Follows the same flip-then-read pattern as selectAllMembers: on a manual click the box is
     * flipped first, and its new state decides whether the member's user id is added or removed.
     */
    public void toggleMember(CrewMember member, CheckBox memberCheckbox, boolean manuallyClicked) {
        if (manuallyClicked) {
            memberCheckbox.setChecked(!memberCheckbox.isChecked());
        }
        if (memberCheckbox.isChecked()) {
            selectedUuids.add(member.getUserId());
        } else {
            selectedUuids.remove(member.getUserId());
        }
        refreshSnackbar();
    }

    /**
     * Lets a caller check a member's stored selection by user id, without needing any checkbox
     * view.
     */
    public boolean isUuidSelected(String uuid) {
        return selectedUuids.contains(uuid);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide transition is set after super's back handling, so it applies to the closing
        // screen.
        this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }
}
