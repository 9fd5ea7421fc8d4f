/*
 * Shows one crew member of a task: the name, drawn disabled when the member is unassigned, and
 * either the leader icon or the member icon. Binding sets every view on each call, so binding
 * again leaves nothing from a previous assignee.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class TaskCrewAssigneeCell extends Cell {

	// Arguments
	/** Assignee name of this cell */
	public String name = "";
	/**
	 * Picks the leader icon over the member icon; after binding exactly one of the two is visible.
	 */
	public boolean isLeader;
	/**
	 * Drives the enabled state of the name view, which is the inverse of this flag.
	 */
	public boolean unassigned;

	// MARK: Cell Overrides

	@Override
	protected BackState getBackState() {
		return BackState.CONTENT;
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_task_crew_assignee;
	}

	// MARK: CellView

	public static class TaskCrewAssigneeCellView extends CellView<TaskCrewAssigneeCell> {

		private TextView nameView;
		private ImageView memberIcon;
		private ImageView leaderIcon;

		public TaskCrewAssigneeCellView (Cell c, Context context, ViewGroup container) {
			super(c, context, container);
		}

		@Override
		protected void onCreateViews() {
			nameView = findView(R.id.assignee_name);
			memberIcon = findView(R.id.iv_member_icon);
			leaderIcon = findView(R.id.iv_leader_icon);
		}

		@Override
		protected void onCellBound() {
			nameView.setText(cell.name);
			// An assignee no longer on the job shows greyed out.
			nameView.setEnabled(!cell.unassigned);
			// The hidden icon is set to GONE rather than INVISIBLE, so it takes no space in the
			// row.
			if (cell.isLeader) {
				memberIcon.setVisibility(View.GONE);
				leaderIcon.setVisibility(View.VISIBLE);
			} else {
				memberIcon.setVisibility(View.VISIBLE);
				leaderIcon.setVisibility(View.GONE);
			}
		}
	}
}
