/*
 * Defines a header cell for an item list whose add button behaves differently depending on whether
 * a job is set. With a job, the button is enabled unless the cell is locked; without one, it gets
 * a handler only when the task can be edited, and is hidden otherwise. On click, a task-only
 * header broadcasts ItemPick for the task. A job header instead checks the add-items permission,
 * the assignee rule and the paused state in that order, and shows a popup for the first check that
 * fails. Only when all pass does it broadcast ItemPick with the task and the accomplished record.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.ui.ItemsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.Popup;

public class ItemsHeaderCell extends Cell {
	public boolean isExpanded = false;
	public boolean highlighted = false;
	public Task task;
	public Job job;
	public Accomplished accomplished;
	/**
	 * Used only when a job is set; when true, the add button is disabled and loses its click
	 * listener.
	 */
	public boolean locked;


	@Override
	protected BackState getBackState(){
		return BackState.CONTENT;
	}

	@Override
	public int getLayoutId() {
		// The expanded flag selects between the two header layouts.
		return isExpanded ? R.layout.items_header_cell_expanded : R.layout.items_header_cell;
	}


	public static class ItemsHeaderCellView extends CellView<ItemsHeaderCell> {
		private View addButton;


		public ItemsHeaderCellView(Cell cell, Context context, ViewGroup parent) {
			super(cell, context, parent);
		}


		@Override
		protected void onCreateViews() {
			addButton = findView(R.id.btn_add_items);
		}

		@Override
		protected void onCellBound() {
			// Highlighting switches the background between the header colour and transparent on
			// each bind.
			if (cell.highlighted)
				this.setBackgroundColor(getResources().getColor(R.color.items_header_background));
			else
				this.setBackgroundColor(Color.TRANSPARENT);
			if (cell.job != null)
			{
				if (cell.locked)
				{
					addButton.setEnabled(false);
					addButton.setOnClickListener(null);
				}
				else
				{
					addButton.setEnabled(true);
					addButton.setOnClickListener(new AddButtonHandler());
				}
			}
			else
			{
				// Without a job, editability of the task decides whether the button gets a handler
				// or is hidden.
				if (FormHelper.canEditModel(cell.task)){
					addButton.setOnClickListener(new AddButtonHandler());
				}
				else {
					addButton.setVisibility(View.INVISIBLE);
				}
			}
		}

		private class AddButtonHandler implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				if (cell.job == null)
				{
					new ItemsFragment.ItemPick(cell.task).broadcast();
				}
				else
				{
					if (!FAWorkflowPermissions.canAddItems(cell.job))
					{
						new Popup(R.array.required_permissions).broadcast();
					}
					else if (cell.job.isLockedForCurrentUser() && (!FAWorkflowPermissions.isTaskControlEnabled(cell.job)
							|| cell.accomplished.getAssigneeRef() == null
							|| !cell.accomplished.getAssigneeRef().equals(FAApplication.getSettings().getUserUuidOrMobile())))
					{
						new Popup(R.array.items_not_assignee).broadcast();
					}
					else if (!cell.job.isPaused())
					{
						new Popup(R.array.items_job_not_paused).broadcast();
					}
					else
					{
						new ItemsFragment.ItemPick(cell.task, cell.accomplished).broadcast();
					}
				}
			}
		}
	}
}
