/*
 * Renders one row of a job list: the job id as title, a customer or asset name, the scheduled
 * time, a location line, a state icon and an optional arrow, with quotes getting a different title
 * colour. onCreateViews finds the views and installs a click listener once. onCellBound refills
 * every view from the fields of the bound JobSelectCell. A tap is ignored for flagged jobs.
 * Otherwise, depending on the VIEW permission for the job's type name, it either broadcasts
 * JobsFragment.JobSelected with the job's current time slot or shows a not-permitted Popup.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.ui.JobsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

///////////////////////
//
// JOB SELECT CELL
//
///////////////////////
public class JobSelectCell extends Cell {

	// show the job's asset name underneath instead of the customer name
	public boolean showJobName;

	/**
	 * Whether the trailing arrow is visible; when false the arrow is made INVISIBLE, so it still
	 * takes up its space.
	 */
	public boolean showArrow;

	/**
	 * Customer and location may be null, in which case placeholder text is used; job must be set,
	 * since the title, date, icon and click handler all read it.
	 */
	public Customer customer;
	public Job job;
	public Location location;
	/**
	 * Text put in front of the location line when it is not blank.
	 */
	public String prefix;

	// ----------------------------------
	// BACK STATE
	// ----------------------------------
	@Override
	protected BackState getBackState() {
		return BackState.CLICKABLE;
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_container_job_select;
	}


	// ----------------------------------
	// VIEW
	// ----------------------------------
	public static class JobListCellView extends CellView<JobSelectCell> {

		// ----------------------------------
		// VIEWS
		// ----------------------------------
		private TextView subtitleView;
		private TextView titleView;
		private TextView dateView;
		private ImageView stateIcon;
		private ImageView arrowView;
		private TextView addressView;

		// ----------------------------------
		// CONSTRUCTORS
		// ----------------------------------
		public JobListCellView(Cell cell, Context context, ViewGroup parent) {
			super(cell, context, parent);
		}

		// ----------------------------------
		// VIEW LIFECYCLE
		// ----------------------------------
		@Override
		protected void onCellBound() {
			titleView.setText(cell.job.getJobId());

			Resources res = getContext().getResources();

			if (!cell.showJobName) {
				if (cell.customer != null) {
					subtitleView.setText(cell.customer.getName());
				} else {
					subtitleView.setText(res.getString(R.string.asset_list_subtitle_empty));
				}
			} else {
				// With showJobName set, the asset name is used even when a customer is present,
				// and the job's asset must then be non-null.
				subtitleView.setText(cell.job.getAsset().getName());
			}

			hirondelle.date4j.DateTime scheduledTime = DateUtils.toLocal(cell.job.getScheduledDate());
			// With no scheduled date, dateView is cleared.
			if (scheduledTime != null) {
				// The date4j pattern gives a two-digit month, day and year, followed by a
				// two-digit hour and minutes.
				dateView.setText(scheduledTime.format("MM-DD-YY hh:mm"));
			} else {
				dateView.setText("");
			}

			if (cell.location != null) {
				// Builds the location line from the address joined with ", ", then appends the
				// coordinate text after a space when the location uses latitude and longitude.
				// Example: address A and coordinates C give "A C"; with prefix P this becomes "P,
				// A C"; with a blank address and no coordinates only "P" remains.
				String locationString = cell.location.getFormattedAddress(", ");
				if (cell.location.isUseLatLng()) {
					String coord = getContext().getString(R.string.job_location_lat_lng,
							cell.location.getLat(), cell.location.getLng());
					locationString += (StringUtils.isBlank(locationString) ? "" : " ") + coord;
				}
				if (!StringUtils.isBlank(cell.prefix)) {
					locationString = cell.prefix + (StringUtils.isBlank(locationString) ? "" : ", " + locationString);
				}
				addressView.setText(locationString);
			} else {
				// A null location shows the not-specified text, even when a prefix is set.
				addressView.setText(getResources().getString(R.string.did_not_specify_address));
			}

			int icon = 0;

			// The checks run in this order, so a flagged job shows the attention icon whatever its
			// state; a job matching none of them passes 0 to setImageResource.
			if (cell.job.isSubstateFlagged()) {
				icon = R.drawable.attention;
			} else if(cell.job.isNotStarted()) {
				icon = R.drawable.clock_scheduled;
			} else if (cell.job.isCompleted()) {
				icon = R.drawable.clock_complete;
			} else if (cell.job.isPauseHeld()) {
				icon = R.drawable.clock_pauseheld;
			} else if (cell.job.isPaused()) {
				icon = R.drawable.clock_inactive;
			}
			stateIcon.setImageResource(icon);

			arrowView.setVisibility(cell.showArrow ? VISIBLE : INVISIBLE);

			////////////////////
			// Check for quote
			///////////////////
			if (cell.job.isQuote()) {
				// The colour is set in both branches, so the title colour always matches the bound
				// job's quote flag.
				titleView.setTextColor(res.getColor(R.color.fa_dark_peach));
			}
			else {
				titleView.setTextColor(res.getColor(R.color.fa_dark_text));
			}
		}

		@Override
		protected boolean hasTopDivider() {
			return false;
		}

		@Override
		public void onCreateViews() {
			subtitleView = (TextView) findView(R.id.customerNameView);
			titleView = (TextView) findView(R.id.jobIdView);
			dateView = (TextView) findView(R.id.jobDateView);
			stateIcon = (ImageView) findView(R.id.jobStateIcon);
			arrowView = (ImageView) findView(R.id.arrowImageView);
			addressView = (TextView) findView(R.id.customerAddressView);
			
			// The listener reads cell when tapped, not when it is created, so it acts on the job
			// bound at the time of the tap.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cell.job.isSubstateFlagged()) {
						return;
					}

					if (Entities.getInstance().hasPermission(cell.job.getTypeName(), Entities.Permissions.VIEW, true)) {
						// Failures while getting the current time slot or broadcasting are
						// recorded instead of thrown.
						try {
							TimeSlot slot = cell.job.getCurrentTimeSlot();

							new JobsFragment.JobSelected(cell.job, slot).broadcast();
						} catch (Exception ex) {
							CrashReporting.recordException(ex);
						}
					} else {
						new Popup(R.array.job_not_permitted_message).broadcast();
					}
				}
			});
		}
	}
}
