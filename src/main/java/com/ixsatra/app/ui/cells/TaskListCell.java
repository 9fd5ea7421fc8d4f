/*
 * Shows one task of a job as a list row with its name, item and attachment counts, mandatory
 * badge, done toggle, assignee name and initials, flag and selection icon. The cell is a bag of
 * public fields that TaskListCellView reads in onCellBound, where it also wires the done toggle
 * and the row click. A row click broadcasts an open-task intent, in an asset or a job variant,
 * while the toggle goes through CompleteTaskAction, which checks lock and pause state, flips and
 * saves the stored Accomplished, logs the change and broadcasts FAFragment.Populate.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.AssetJobDetailsFragment;
import com.ixsatra.app.ui.JobTaskFragment;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

public class TaskListCell extends Cell {

    /**
     * Its only accessor reads the Accomplished parcelable under the "acc" extra; a missing extra
     * gives null, and the cast assumes the sender stored an Accomplished.
     */
    public static class JobTaskComplete extends FAINTENT {
		public Accomplished getAccomplished() {
			return ((Accomplished) getParcelableExtra("acc"));
		}
	}
	
    public int totalCount;
    public int doneCount;
	public String assigneeName;
	public String assigneeSurname;
    /**
     * unassigned hides the assignee row, locked disables the done toggle, selected shows the
     * status icon and the SELECTED background, and flagged shows the flag icon.
     */
    public boolean unassigned;
    public boolean locked;
    /**
     * linkDisabled blocks opening the task only when assetView is false, and also hides the
     * initials icon and text.
     */
    public boolean linkDisabled;
    public boolean selected;
    public boolean assetView;
    public boolean flagged;
	/**
	 * onCellBound and CompleteTaskAction dereference task, accomplished and job without null
	 * checks, so all three must be set before binding; asset is only passed on by the asset-view
	 * click.
	 */
	public Task task;
	public Accomplished accomplished;
	public Job job;
	public Asset asset;
	public boolean showDetails;
	public boolean completable;

    @Override
    protected BackState getBackState() {
        return selected ? BackState.SELECTED : BackState.CLICKABLE;
    }

	@Override
	public int getLayoutId() {
		return R.layout.cell_joblist_task;
	}

    public static class TaskListCellView extends Cell.CellView<TaskListCell> {
    	
	    private TextView titleView;
	    private TextView countLabel;
        private TextView detailLabel;
	    private TextView badgeView;
	    private ToggleButton doneToggle;
	    private ImageView initialsIcon;
	    private View assigneeRow;
	    private TextView assigneeFirstView;
        private TextView assigneeLastView;
	    private TextView initialsView;
	    private ImageView flagIcon;
	    private String initials;

        private ImageView statusIcon;

        public TaskListCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

	    /**
	     * Installed only on unlocked cells. By the time onClick runs, the ToggleButton has already
	     * flipped its own checked state, so each rejected path calls toggle() again to put the
	     * button back.
	     */
	    private class CompleteTaskAction implements View.OnClickListener {

	    	@Override
	    	public void onClick(View v) {
                ToggleButton toggle = (ToggleButton) v;
	    		
	    		// A locked job can still be changed when task control is enabled for it and the
	    		// accomplished record's assignee ref equals the current user's uuid from settings;
	    		// the null check keeps equals off a missing ref.
	    		if(cell.job.isLockedForCurrentUser() && !(FAWorkflowPermissions.isTaskControlEnabled(cell.job) && (cell.accomplished.getAssigneeRef()!=null && cell.accomplished.getAssigneeRef().equals(FAApplication.getSettings().getUserUuid())))) {
	    			new Popup(R.array.sync_pending).broadcast();
                    toggle.toggle();
                    return;
	    		}
	    		else if(!cell.job.isPaused()) {
	    			new Popup(R.array.job_not_paused).broadcast();
                    toggle.toggle();
	    			return;
	    		}
                else {
                    // Reload the stored copy before toggling it
                    cell.accomplished = FaDataStores.getInstance().accomplishedStore.get(cell.accomplished.getUuid());

                    // The new value inverts the stored done flag, not the button's checked state,
                    // and it is saved before anything is logged or broadcast.
                    cell.accomplished.setDone(!cell.accomplished.isDone());
                    FaDataStores.getInstance().accomplishedStore.save(cell.accomplished);

                    if(cell.accomplished.isDone()) {
                        AnalyticSingleton.INSTANCE.logTaskEvent(Actions.COMPLETE_TASK, cell.job.getJobId(), cell.accomplished.getTask().getName());
                    }
                    else {
                        AnalyticSingleton.INSTANCE.logTaskEvent(Actions.UNDO_COMPLETE_TASK, cell.job.getJobId(), cell.accomplished.getTask().getName());
                    }

                    // Sent after the save, so a receiver that reloads data sees the new done
                    // state.
                    new FAFragment.Populate().broadcast();
                }
	    	}	
	    }

        @Override
        protected void onCreateViews() {
            titleView=findView(R.id.taskTitle);
            countLabel=findView(R.id.subtaskCount);
            detailLabel=findView(R.id.subtaskDetail);
            badgeView=findView(R.id.mandatoryBadge);
            doneToggle=findView(R.id.doneToggleButton);
            initialsIcon=findView(R.id.assigneeIcon);
            initialsView=findView(R.id.assigneeInitials);
            assigneeRow=findView(R.id.assigneeRow);
            assigneeFirstView=findView(R.id.firstName);
            assigneeLastView=findView(R.id.lastName);
            statusIcon =findView(R.id.task_status);
            flagIcon =findView(R.id.flagIcon);
            setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Asset view opens the task together with the asset and ignores linkDisabled;
                    // both variants take the job from the accomplished record, not from cell.job.
                    if (cell.assetView) {
                        new AssetJobDetailsFragment.JobAssetTaskView(cell.accomplished.getJob(), cell.accomplished, cell.task, cell.asset).broadcast();
                    } else {
                        if (cell.linkDisabled) {
                            return;
                        }

                        new JobTaskFragment.JobTaskView(cell.accomplished.getJob(), cell.accomplished, cell.task).broadcast();
                    }
                }
            });
        }

        @Override
        protected void onCellBound() {
            // Reset to defaults first, so the steps below only set the non-default case, such as
            // checking the toggle for a done task or showing the badge for a mandatory one.
            titleView.setText("");
            countLabel.setText("");
            badgeView.setVisibility(View.GONE);
            doneToggle.setChecked(false);

            titleView.setText(cell.task.getName());
            // doneCount counts the task's items, totalCount its attachments (detailLabel below).
            String countString = getResources().getString(R.string.x_items,cell.doneCount);
            countLabel.setText(countString);
            
            String subtaskCountString = getResources().getString(R.string.x_attachments,cell.totalCount);
            detailLabel.setText(subtaskCountString);

            if(cell.accomplished.isDone()) {
            	doneToggle.setChecked(true);
            }

            if(cell.task.isMandatory()) {
                badgeView.setVisibility(View.VISIBLE);
            }
	        
	        // Show the assignee row only when enabled, assigned and a name is present
	        if(!FAApplication.getSettings().canEnableCrewAssign()
                    || cell.unassigned || (StringUtils.isEmpty(cell.assigneeName) && StringUtils.isEmpty(cell.assigneeSurname))) {
                assigneeRow.setVisibility(View.GONE);
            }
            else {
                assigneeFirstView.setText(cell.assigneeName);
                assigneeLastView.setText(cell.assigneeSurname);
                assigneeRow.setVisibility(View.VISIBLE);
            }
            
            setViewVisibility(statusIcon, cell.selected?View.VISIBLE:View.GONE);
	        
	        // Each unlocked bind installs a fresh CompleteTaskAction, which reads the cell's
	        // fields only when clicked.
	        if(cell.locked) {
	        	doneToggle.setEnabled(false);
	        	doneToggle.setOnClickListener(null);
	        }
	        else {
	            doneToggle.setEnabled(true);
	        	doneToggle.setOnClickListener(new CompleteTaskAction());	    
	        }
	        
	        initials = "";
	        // figure out initials
	    	if(cell.accomplished.getAssigneeRef()!=null)
	    		initials = cell.job.getCrewMemberLabel(cell.accomplished.getAssigneeRef());
	        // Keeps the label's first word and the first letter of its second word: "First Last"
	        // becomes "First L.", and a one-word label "Solo" becomes "Solo .".
	        if (!initials.equals("") ) {
            String[] bits = initials.split(" ");
            String firstWord = (bits.length > 0 && bits[0] != null) ? bits[0] : "";
            String secondInitial = (bits.length > 1 && bits[1] != null) ? bits[1].substring(0, 1) : "";
            initials = firstWord + " " + secondInitial + ".";
	        }
	    	
	    	// INVISIBLE rather than GONE keeps the space of the icon and text in the row;
	    	// linkDisabled hides them even when a label exists.
	    	initialsIcon.setVisibility((initials=="" || cell.linkDisabled)?View.INVISIBLE:View.VISIBLE);
	    	initialsView.setVisibility((initials=="" ||cell.linkDisabled)?View.INVISIBLE:View.VISIBLE);
	    	initialsView.setText(initials);

            flagIcon.setVisibility(cell.flagged?View.VISIBLE:View.GONE);
        }
    }
}
