/*
 * Header row of a job's task list whose add button is disabled with no listener when the cell is
 * locked, and otherwise checks FAWorkflowPermissions.canAddTasks on click to broadcast either a
 * required-permissions Popup or a TaskAdd intent.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.Popup;

public class TasksHeaderCell extends Cell {
	
    /**
     * Carries no extras, so receivers get no job from this intent.
     */
    public static class TaskAdd extends FAINTENT {
		public TaskAdd() {
			super();
		}
	}
    
	public Job job;
    public boolean locked;

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }
	
	@Override
	public int getLayoutId() {
		return R.layout.cell_joblist_tasks_header;
	}

    public static class TasksHeaderCellView extends Cell.CellView<TasksHeaderCell> {
	    private View addButton;

        public TasksHeaderCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            addButton=findView(R.id.tasks_add_new);
        }

        @Override
        protected void onCellBound() {
            if (cell.locked) {
                addButton.setEnabled(false);
                addButton.setOnClickListener(null);
            }
            else {
                addButton.setEnabled(true);
                addButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Checked at click time rather than at bind, so it sees the job's workflow
                        // state at the moment of the tap.
                        if (!FAWorkflowPermissions.canAddTasks(cell.job)) {
                            new Popup(R.array.required_permissions).broadcast();
                            return;
                        }

                        new TasksHeaderCell.TaskAdd().broadcast();
                    }
                });
            }
        }
    }
}
