/*
 * Draws one job time slot in the job list: customer or asset name, job id, scheduled time, slot
 * position, an optional address line, a status icon and a type icon, and a background that marks
 * active, flagged or completed jobs. The caller fills the public fields and onCellBound resets
 * each view before deriving its state from them. Tapping the row broadcasts JobSelected when the
 * user may view the job type, and the toggle broadcasts JobSetCurrent to make this job active,
 * clear it, or switch to it.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.ui.JobsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.JobUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

import java.util.Calendar;

import hirondelle.date4j.DateTime;

/**
 * Cell used to represent a job in the list of jobs screen.
 */
public class JobListCell extends Cell
{
	public Job job;
	public TimeSlot timeSlot;
	public Customer customer;
	public Location location;
	/**
	 * The job and time slot that are currently active, or null; a row counts as active only when
	 * both match this row's uuids.
	 */
	public Job currentJob;
	public TimeSlot currentTimeSlot;
	public boolean selected;
	/**
	 * When true the first line shows the job's asset name; when false it shows the customer name
	 * or a placeholder.
	 */
	public boolean useCustomerName;
	public boolean showAddress;
	/**
	 * Shown before the address, and only when a location is set.
	 */
	public String notes;
	/**
	 * Picks the _selected variants of the status and type icons.
	 */
	public boolean highlighted;
	/**
	 * Drives the status text only; the active check mark comes from the uuid match in onCellBound.
	 */
	public boolean isCurrentJob;

	/**
	 * NONE because onCellBound sets the row background itself.
	 */
	@Override protected BackState getBackState()
	{
		return BackState.NONE;
	}

	@Override public int getLayoutId()
	{
		return R.layout.cell_job_list;
	}

	public static class JobListCellView extends CellView<JobListCell>
	{
		private TextView customerView;
		private TextView titleView;
		private TextView statusView;
		private TextView dateView;
		private ImageView statusIcon;
        private ImageView typeIcon;
		private ToggleButton activeToggle;
		private TextView addressView;
        private TextView countView;
		private View addressContainer;
		private View divider;
		private ImageView checkIcon;

		public JobListCellView(Cell cell, Context context, ViewGroup parent)
		{
			super(cell, context, parent);
		}

		@Override protected boolean hasTopDivider()
		{
			return false;
		}

		@Override protected void onCellBound()
		{
			// Each bind starts by putting the views back to defaults, so the branches below only
			// set what differs.
			statusView.setVisibility(cell.isCurrentJob || cell.selected ? VISIBLE : GONE);
			activeToggle.setChecked(false);
			statusIcon.setImageResource(R.drawable.list_job_planned);
			divider.setVisibility(GONE);
			setViewVisibility(checkIcon, GONE);
			final TextView[] selectedViews = new TextView[] { customerView, titleView, dateView };
			Resources resources = getContext().getResources();
			for (TextView selectedView : selectedViews)
			{
				selectedView.setTextColor(resources.getColor(R.color.job_list_text));
			}
			if (cell.selected)
			{
				statusView.setText(cell.isCurrentJob ? R.string.this_is_the_active_job : R.string.job_list_job_selected);
			}
			else
			{
				statusView.setText(R.string.job_list_status);
			}
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) typeIcon.getLayoutParams();

			float scale = getResources().getDisplayMetrics().density;
			// The type icon moves up when the status text wraps: its top margin is 2dp for more
			// than one line and 12dp otherwise, scaled by density, so at density 2.0 it is 4 or 24
			// pixels.
			if (statusView.getLineCount() > 1)
				layoutParams.setMargins(0, (int) (2 * scale), 0, 0);
			else
				layoutParams.setMargins(0, (int) (12 * scale), 0, 0);

			typeIcon.setLayoutParams(layoutParams);
			if (!cell.useCustomerName)
			{
				if (cell.customer != null)
				{
					customerView.setText(cell.customer.getName());
				}
				else
				{
					customerView.setText(resources.getString(R.string.no_customer_selected));
				}
			}
			else
			{
				customerView.setText(cell.job.getAsset().getName());
			}
			DateTime dateTime = null;
			// A job that is not dirty takes its time from the slot start, stored in seconds and
			// scaled to milliseconds in the device's default zone, so 1,700,000,000 becomes
			// 1,700,000,000,000 ms; a dirty job uses its scheduled date converted to local time.
			if (!cell.job.isDirty())
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(cell.timeSlot.getStartDatetime() * 1000L);
				dateTime = DateTime.forInstant(calendar.getTimeInMillis(), calendar.getTimeZone());
			}
			else
			{
				dateTime = DateUtils.toLocal(cell.job.getScheduledDate());
			}
			if (dateTime != null)
				dateView.setText(DateUtils.formatDateTimeOrder(getContext(), dateTime, DateUtils.DateTimeOrder.TIME_DATE));

			// Shown only when the job has several slots, as position over total, for example 2/3.
			if (cell.timeSlot.getTimeslotInJob() > 1)
			{
				countView.setVisibility(VISIBLE);
				String timeSlotText = cell.timeSlot.getTimeslotPosition() + "/" + cell.timeSlot.getTimeslotInJob();
				countView.setText(timeSlotText);
			}
			else
			{
				countView.setVisibility(GONE);
			}

			boolean isCurrent = false;
			// Both the job and the slot must match, so a different slot of the current job stays
			// inactive.
			if (cell.currentJob != null && cell.currentTimeSlot != null && cell.currentTimeSlot.getUuid().equals(cell.timeSlot.getUuid()) && cell.currentJob.getUuid().equals(cell.job.getUuid()))
			{
				isCurrent = true;
				activeToggle.setChecked(true);
				setViewVisibility(checkIcon, VISIBLE);
			}
			// The address line joins the formatted address with ", ", appends the coordinates
			// after a space when the location uses them, and puts the notes in front with ", ".
			// For example, address A, coordinates C and notes N give "N, A C"; with a blank
			// address it is "N, C".
			if (cell.showAddress)
			{
				addressContainer.setVisibility(VISIBLE);
				if (cell.location != null)
				{
					// Append the additional notes if we have them.
					String fullAddress = cell.location.getFormattedAddress(", ");

					if (cell.location.isUseLatLng())
					{
						String coordinatesString = getContext().getString(R.string.location_coordinates_address, cell.location.getLat(), cell.location.getLng());
						fullAddress += (StringUtils.isBlank(fullAddress)) ? "" : " ";
						fullAddress += coordinatesString;
					}

					if (!StringUtils.isBlank(cell.notes))
					{
						fullAddress = cell.notes + ((StringUtils.isBlank(fullAddress)) ? "" : ", " + fullAddress);
					}
					addressView.setText(fullAddress);
				}
				else
				{
					addressView.setText(getResources().getString(R.string.no_address));
				}
				divider.setVisibility(VISIBLE);
			}
			else
			{
				addressContainer.setVisibility(GONE);
			}
			int textColor = resources.getColor(R.color.job_list_text);
			int background = isCurrent ? R.drawable.job_list_item_active_background : R.drawable.job_list_item_background;
			boolean highlighted = cell.highlighted;
			// Status icon: flagged wins and also sets the flagged background; not started shows
			// planned; a running job shows in transit when it has a primary member, paused when
			// paused, and iconRes stays 0 otherwise; a completed job gets the completed icon and
			// the flagged background, both of which replace the active background.
			int iconRes = 0;
			if (cell.job.isSubstateFlagged())
			{
				iconRes = R.drawable.list_job_flagged;
				background = R.drawable.job_list_item_flagged_background;
			}
			else if (cell.job.isNotStarted())
			{
				iconRes = highlighted ? R.drawable.list_job_selected : R.drawable.list_job_planned;
			}
			else if (!cell.job.isCompleted())
			{
				if (JobUtils.instance.hasPrimaryMember(cell.job))
				{
					iconRes = highlighted ? R.drawable.list_job_in_transit_selected : R.drawable.list_job_in_transit;
				}
				else if (cell.job.isPaused())
				{
					iconRes = highlighted ? R.drawable.list_job_paused_selected : R.drawable.list_job_paused;
				}
			}
			else
			{
				background = R.drawable.job_list_item_flagged_background;
				iconRes = highlighted ? R.drawable.list_job_completed_selected : R.drawable.list_job_completed;
			}
			statusIcon.setImageResource(iconRes);
			setBackgroundResource(background);
			customerView.setTextColor(textColor);
			dateView.setTextColor(textColor);

			// The type icon starts from the status icon's choice and is replaced by the refused
			// icon for crew state 5, or by slot state 1 planned, 2 paused, 3 in transit, 4
			// completed; any other slot state keeps the status icon.
			int currentTimeSlotState = cell.timeSlot.getState();
			// The current user's uuid must be in the job's crew map, since its state code is read
			// without a null check.
			CrewMember crewMember = cell.job.getCrewMap().get(FAApplication.getSettings().getUserUuid());
			int crewMemberStateCode = crewMember.getStateCode();
			// Crew member state 5 means the job was refused
			if (crewMemberStateCode == 5)
			{
				iconRes = R.drawable.job_refuse;
			}
			else if (currentTimeSlotState == 1)
			{
				iconRes = highlighted ? R.drawable.list_job_selected : R.drawable.list_job_planned;
			}
			else if (currentTimeSlotState == 4)
			{
				iconRes = highlighted ? R.drawable.list_job_completed_selected : R.drawable.list_job_completed;
			}
			else if (currentTimeSlotState == 3)
			{
				iconRes = highlighted ? R.drawable.list_job_in_transit_selected : R.drawable.list_job_in_transit;
			}
			else if (currentTimeSlotState == 2)
			{
				iconRes = highlighted ? R.drawable.list_job_paused_selected : R.drawable.list_job_paused;
			}
			typeIcon.setImageResource(iconRes);

			// Quote jobs only change the title color; both branches show the job id.
			if (cell.job.isQuote())
			{
				titleView.setTextColor(resources.getColor(R.color.job_quote_text));
				titleView.setText(cell.job.getJobId());
			}
			else
			{
				titleView.setTextColor(textColor);
				titleView.setText(cell.job.getJobId());
			}
		}

		@Override public void onCreateViews()
		{
			customerView = findView(R.id.job_item_customer);
			titleView = findView(R.id.job_item_job_id);
			statusView = findView(R.id.job_item_status);
			dateView = findView(R.id.job_item_date);
			countView = findView(R.id.job_item_count);
			statusIcon = findView(R.id.job_item_status_icon);
            typeIcon = findView(R.id.job_item_type_icon);
			activeToggle = findView(R.id.active_job_toggle);
			addressView = findView(R.id.job_item_address);
			addressContainer = findView(R.id.job_item_address_container);
			divider = findView(R.id.divider);
			checkIcon = findView(R.id.cell_selected_overlay);

			// Set once here; both listeners read the cell's fields when clicked.
			activeToggle.setOnClickListener(new JobActiveToggleAction());
			setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
                    // Flagged jobs ignore taps, before any permission check.
                    if (cell.job.isSubstateFlagged()) return;
                    
					//If has view permission allow select
					if (Entities.getInstance().hasPermission(cell.job.getTypeName(), Entities.Permissions.VIEW, true))
					{
						new JobsFragment.JobSelected(cell.job, cell.timeSlot).broadcast();
					}
					else
					{
						new Popup(R.array.permissions_denied_view).broadcast();
					}
				}
			});
		}

		/**
		 * Compares job uuids only: with no current job this one becomes current with its slot, the
		 * current job clears it with nulls, and any other job replaces it.
		 */
		private class JobActiveToggleAction implements OnClickListener
		{
			@Override public void onClick(View v)
			{
				if (cell.currentJob == null)
				{
					new JobsFragment.JobSetCurrent(cell.job, cell.timeSlot).broadcast();
				}
				else if (cell.currentJob.getUuid().equals(cell.job.getUuid()))
				{
					new JobsFragment.JobSetCurrent(null, null).broadcast();
				}
				else
				{
					new JobsFragment.JobSetCurrent(cell.job, cell.timeSlot).broadcast();
				}
			}
		}
	}
}
