/*
 * Shows a static tip in the job history screen: a headline and a body set by the caller through
 * public fields, with a CONTENT background state.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class JobHistoryTipCell extends Cell
{
	/**
	 * Both start as empty strings, so a tip with no headline or body binds as blank text.
	 */
	public String headline = "";
	public String body = "";

	@Override
	protected BackState getBackState()
	{
		return BackState.CONTENT;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.cell_job_history_tip;
	}

	public static class JobHistoryTipCellView extends CellView<JobHistoryTipCell>
	{
		private TextView headlineView;
		private TextView bodyView;

		public JobHistoryTipCellView(Cell cell, Context context, ViewGroup parent)
		{
			super(cell, context, parent);
		}

		@Override
		protected void onCellBound()
		{
			headlineView.setText(cell.headline);
			bodyView.setText(cell.body);
		}

		@Override
		protected void onCreateViews()
		{
			headlineView = findView(R.id.tip_headline);
			bodyView = findView(R.id.tip_body);
		}
	}
}
