/*
 * A data-free header row for the job history list that supplies its layout and reports
 * BackState.HEADER; its view binds nothing.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class JobHistoryHeaderCell extends Cell
{
	@Override
	protected BackState getBackState()
	{
		return BackState.HEADER;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.cell_job_history_header;
	}

	public static class JobHistoryHeaderCellView extends CellView<JobHistoryHeaderCell>
	{
		public JobHistoryHeaderCellView(Cell cell, Context context, ViewGroup parent)
		{
			super(cell, context, parent);
		}

		@Override
		protected void onCellBound()
		{
		}

		@Override
		protected void onCreateViews()
		{
		}
	}
}
