/*
 * Shows one completed job in the history list: assignee name, completion time and job id, with a
 * check overlay when selected. The selected flag also picks the SELECTED or CLICKABLE background
 * state. A tap opens the job by broadcasting JobSelected with no time slot when the current user
 * has view permission for the job's type, and broadcasts a permission-denied popup otherwise.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.ui.JobsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Popup;

import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class JobHistoryListCell extends Cell
{
	public Job job;
	public boolean selected;

	@Override
	protected BackState getBackState()
	{
		return selected ? BackState.SELECTED : BackState.CLICKABLE;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.cell_job_history_list;
	}

	public static class JobHistoryListCellView extends CellView<JobHistoryListCell>
	{
		private TextView dateView;
		private TextView userView;
		private TextView detailView;
		private ImageView selectedIcon;

		public JobHistoryListCellView(Cell cell, Context context, ViewGroup parent)
		{
			super(cell, context, parent);
		}

		@Override
		protected void onCellBound()
		{
			for (TextView textView : new TextView[] {userView, detailView, dateView})
			{
				textView.setText("");
			}
			User user = cell.job.getAssignee();
			userView.setText(user == null ? "Uknown" : user.getUserName());
			// The completion date is converted to local time and formatted in the device's default
			// time zone with the time before the date.
			DateTime dateTime = DateUtils.toLocal(cell.job.getCompletedDate());
			dateView.setText(DateUtils.formatDateTimeInZone(getContext(), dateTime, TimeZone.getDefault(), DateUtils.DateTimeOrder.TIME_DATE));
			detailView.setText(cell.job.getJobId());
			setViewVisibility(selectedIcon, cell.selected ? VISIBLE : GONE);

			// The listener is replaced on every bind and reads the cell's job at click time.
			setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (Entities.getInstance().hasPermission(cell.job.getTypeName(), Entities.Permissions.VIEW, true))
					{
						new JobsFragment.JobSelected(cell.job, null).broadcast();
					}
					else
					{
						new Popup(R.array.permissions_denied_view).broadcast();
					}
				}
			});
		}

		@Override
		protected void onCreateViews()
		{
			userView = findView(R.id.job_history_list_user);
			detailView = findView(R.id.job_item_job_id);
			dateView = findView(R.id.job_history_list_date);
			selectedIcon = findView(R.id.cell_selected_overlay);

		}
	}
}
