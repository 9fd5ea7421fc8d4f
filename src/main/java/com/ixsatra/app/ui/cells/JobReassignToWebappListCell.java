package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.CrewMembersFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

/**
 * The first row of the crew reassign list: hands the job back to the office (web app). A tap picks
 * no user, which CrewMembersActivity confirms as unassigning. Written from its callers; its layout
 * is job_reassign_to_webapp_list_cell (JobReassignToWebappListCellBinding).
 */
public class JobReassignToWebappListCell extends Cell {

    @Override
    public int getLayoutId() {
        return R.layout.job_reassign_to_webapp_list_cell;
    }

    public static class JobReassignToWebappListCellView extends CellView<JobReassignToWebappListCell> {

        public JobReassignToWebappListCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
        }

        @Override
        protected void onCellBound() {
            attachIntent(new CrewMembersFragment.CrewPickedToReassign(null));
        }
    }
}
