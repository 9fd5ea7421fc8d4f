/*
 * Shows a job's first scheduled slot, its start time and its completion time as three text rows,
 * and lets the user ask to change the schedule by tapping the first row. onCreateViews finds the
 * rows and saves the first row's original background. onCellBound fills all three rows from the
 * bound Job, then makes the first row either tappable or inert. A tap goes through
 * EditDatetimeListener, which stores the cell's ScheduleTimeHandler in a static field shared by
 * every view of this class. It then checks the lock, schedule and started state, and either shows
 * a warning Popup or calls onScheduleTimeChanged.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.ScheduleTimeHandler;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.DateUtils.DateTimeOrder;
import com.ixsatra.app.utils.Popup;

import java.util.TimeZone;

public class JobScheduleCell extends Cell {

	/**
	 * The job whose times are shown; it must be set before binding, since every bind and every tap
	 * reads it.
	 */
	public Job job;

	/**
	 * Receives onScheduleTimeChanged when an allowed tap on the start row happens; it is copied
	 * into the static field on each tap.
	 */
	public ScheduleTimeHandler scheduleTimeHandler;

	@Override
	public int getLayoutId() {
		return R.layout.cell_job_schedule;
	}

	// ----------------------------------
	// VIEW
	// ----------------------------------
	public static class JobScheduleCellView extends CellView<JobScheduleCell> {

		// ----------------------------------
		// FIELDS
		// ----------------------------------
		private static ScheduleTimeHandler s_scheduleTimeHandler;

		// ----------------------------------
		// VIEWS
		// ----------------------------------
		private TextView startTimeView;
		private TextView endTimeView;
		private TextView dueTimeView;
		private Drawable startTimeDefaultBackground;

		// ----------------------------------
		// CONSTRUCTORS
		// ----------------------------------
		public JobScheduleCellView(Cell cell, Context context, ViewGroup parent) {
			super(cell, context, parent);
		}

		// ----------------------------------
		// VIEW LIFECYCLE
		// ----------------------------------
		@Override
		protected void onCreateViews() {
			startTimeView = (TextView) findView(R.id.scheduleStartDateTime);
			endTimeView = (TextView) findView(R.id.scheduleEndDateTime);
			dueTimeView = (TextView) findView(R.id.scheduleDueDateTime);
			// Saved before any selector is applied, so the non-editable branch of onCellBound can
			// put the original background back.
			startTimeDefaultBackground = startTimeView.getBackground();
		}

		@Override
		protected void onCellBound() {
			try {
				// The first slot time is in epoch seconds; zero or a negative value means no slot,
				// and the empty-schedule text is shown instead.
				if (cell.job.getFirstSlotTime() > 0) {
					hirondelle.date4j.DateTime dateTime =
							DateUtils.toLocal(DateUtils.fromEpochSeconds(cell.job.getFirstSlotTime()));
					startTimeView.setText(
							DateUtils.formatDateTimeInZone(getContext(), dateTime,
									TimeZone.getDefault(), DateTimeOrder.DATE_TIME));
				} else {
					startTimeView.setText(getContext().getString(R.string.jobScheduleEmpty));
				}
			} catch (Exception e) {
				// Any failure while reading or formatting the slot time is recorded, and the start
				// row's text is left as it was.
				CrashReporting.recordException(e);
			}

			// The second row shows when the job started, converted to local time and formatted
			// date-then-time in the device's default zone; without a start date it shows the
			// default end text.
			if (cell.job.getStartedDate() != null) {
				hirondelle.date4j.DateTime dateTime = DateUtils.toLocal(cell.job.getStartedDate());
				endTimeView.setText(
						DateUtils.formatDateTimeInZone(getContext(), dateTime,
								TimeZone.getDefault(), DateTimeOrder.DATE_TIME));
			} else {
				endTimeView.setText(getContext().getString(R.string.jobScheduleDefaultEndText));
			}
			// The third row shows a time only when the job is completed and has a completion date;
			// a completed job without one still gets the default due text.
			if (cell.job.isCompleted() && cell.job.getCompletedDate() != null) {
				hirondelle.date4j.DateTime dateTime = DateUtils.toLocal(cell.job.getCompletedDate());
				dueTimeView.setText(
						DateUtils.formatDateTimeInZone(getContext(), dateTime,
								TimeZone.getDefault(), DateTimeOrder.DATE_TIME));
			} else {
				dueTimeView.setText(getContext().getString(R.string.jobScheduleDefaultDueText));
			}

			// The start time can only be edited while the job is unlocked and not completed
			if (!cell.job.isLockedForCurrentUser() && !cell.job.isCompleted()) {
				startTimeView.setBackgroundResource(R.drawable.vselector_clickable_darktext);
				// Mode 0 marks the start-time row; it is the only mode used here, and the
				// started-job check in onClick applies only to it.
				EditDatetimeListener listener = new EditDatetimeListener(0);
				startTimeView.setOnClickListener(listener);
			} else {
				startTimeView.setBackground(startTimeDefaultBackground);
				// Clearing the listener does not reset clickability in Android, so
				// setClickable(false) is also needed to stop the row reacting to taps.
				startTimeView.setOnClickListener(null);
				startTimeView.setClickable(false);
			}
		}

		static void setScheduleTimeHandler(ScheduleTimeHandler timeHandler) {
			s_scheduleTimeHandler = timeHandler;
		}

		static ScheduleTimeHandler getScheduleTimeHandler() {
			return s_scheduleTimeHandler;
		}

		// ----------------------------------
		// LISTENER
		// ----------------------------------

		private class EditDatetimeListener implements OnClickListener {

			private int mode;

			public EditDatetimeListener(int datetimeOption) {
				mode = datetimeOption;
			}

			@Override
			public void onClick(View v) {

				// The handler is written to the static field on every tap, so the one called below
				// is the tapped cell's own handler even though all views share the field.
				JobScheduleCellView.setScheduleTimeHandler(cell.scheduleTimeHandler);

				// The lock is checked again at tap time; a locked job makes the tap do nothing.
				if (!cell.job.isLockedForCurrentUser()) {

					try {

						// A job with no current scheduled slots gets the not-scheduled warning.
						// With slots present, a start-time edit is refused once the job has left
						// the not-started state.
						if (cell.job.getScheduledSlotsCurrent() != null) {
							if (mode == 0 && !cell.job.isNotStarted()) {
								new Popup(R.array.edit_job_schedule_time_started_warning).broadcast();
							} else {
								// ok we have permission to edit time
								JobScheduleCellView.getScheduleTimeHandler().onScheduleTimeChanged();
							}
						} else {
							new Popup(R.array.edit_job_schedule_time_not_scheduled_warning).broadcast();
						}
					} catch (Exception ex) {
						CrashReporting.recordException(ex);
					}
				}
			}
		}
	}
}
