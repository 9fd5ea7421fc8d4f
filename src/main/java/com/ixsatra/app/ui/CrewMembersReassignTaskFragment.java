/*
 * Lists the job's active crew as link cells under a tip, for choosing a crew member to take over a
 * task. The job comes from the fragment arguments, so initFromArguments must run before
 * populateCells reads it. CrewPickedToReassignTask holds a member as a parcelable extra under
 * crew_member, and it is the event that CrewMembersReassignTaskActivity listens for.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.cells.CrewMemberLinkCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.foundation.FAListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.ParamUtils;

import java.util.ArrayList;
import java.util.List;

public class CrewMembersReassignTaskFragment extends FAListFragment {

    private final CrewLinkState linkState = new CrewLinkState();

    private Job job;

    public CrewMembersReassignTaskFragment() {
        // The link state is registered as the auto-save container as soon as the fragment object
        // is built.
        setAutoSaveContainer(linkState);
    }

    @Override
    protected void initFromArguments(Bundle args) {
        job = ParamUtils.getJobFromBundle(args);
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        cells.clear();
        List<CrewMemberLinkCell> links = new ArrayList<>();
        // links is replaced with a new empty list each time the cells are rebuilt.
        linkState.links = links;

        List<CrewMember> members = null;

        try {
            members = job.getActiveCrew();
        } catch (Exception e) {
            CrashReporting.recordException(e);
            return;
        }

        TipCell tip = new TipCell();
        tip.text = getString(R.string.assign_new_owner_select_crew_member);
        cells.add(tip);

        for (CrewMember crewMember : members) {
            CrewMemberLinkCell linkCell = new CrewMemberLinkCell();
            linkCell.member = crewMember;
            // Only the row for the job's current assignee is selectable; a job with no assignee has
            // none.
            linkCell.selectable = job.getAssigneeRef() != null && job.getAssigneeRef().equals(crewMember.getUserId());
            linkCell.job = job;
            cells.add(linkCell);
        }
    }

    @Override
    protected void saveEditors() {
        //no editors here
    }

    @Override
    protected String getTitle() {
        return getString(R.string.crew_members_mark_as_done_for_users);
    }

    private static class CrewLinkState extends AutoSaveContainer {
        private List<CrewMemberLinkCell> links;
    }

    public static class CrewPickedToReassignTask extends FAINTENT {

        public CrewPickedToReassignTask() {
        }

        public CrewPickedToReassignTask(CrewMember crewMember){
            putExtra("crew_member", crewMember);
        }

        public CrewMember getCrewMember(){
            // Returns the member that the one-argument constructor stored under crew_member; after
            // the no-argument constructor the extra is unset and this returns null.
            return getParcelableExtra("crew_member");
        }
    }
}
