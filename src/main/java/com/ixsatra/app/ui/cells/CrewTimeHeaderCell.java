/*
 * Renders the header row for one crew member in the job times list. It shows a status avatar, the
 * name, a start time, optional end and travel sections with "no time" placeholders, and a
 * highlighted divider. Binding resets every time view to a default state and then fills it from
 * nullable Long fields. Any exception from the user lookup onward is recorded through
 * CrashReporting with the job and user refs and shown as a toast instead of propagating. Tapping
 * the row sends JobUserTimesheetView for the job and the member's user id.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.ui.JobTimesFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.DateUtils;

public class CrewTimeHeaderCell extends Cell {

    public CrewMember member;
    public Job job;

    /**
     * Each value is passed to DateUtils.formatMinutes when non-null; null shows that section's
     * placeholder. showEnd and showTravel decide whether those sections appear at all.
     */
    public Long startTime;
    public Long endTime;
    public Long travelTime;
    public boolean showEnd;
    public boolean showTravel;
    public boolean highlighted;

    @Override
    public int getLayoutId() {
        return R.layout.cell_crew_time_header;
    }

    public static class CrewTimeHeaderCellView extends CellView<CrewTimeHeaderCell> {
        private ImageView statusIconView;
        private TextView nameView;

        private TextView startView;
        private View noStartView;

        private TextView endLabel;

        private TextView endView;
        private View noEndView;
        private TextView travelLabel;
        private TextView travelView;
        private View noTravelView;

        private View rowView;

        public CrewTimeHeaderCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
            // Default state: plain divider, start view shown, everything else hidden, so a reused
            // view starts clean before the flags are applied.
            rowView.setBackgroundResource(R.drawable.divider_horizontal);

            startView.setVisibility(View.VISIBLE);
            noStartView.setVisibility(View.GONE);
            endLabel.setVisibility(View.GONE);
            endView.setVisibility(View.GONE);
            noEndView.setVisibility(View.GONE);
            travelLabel.setVisibility(View.GONE);
            travelView.setVisibility(View.GONE);
            noTravelView.setVisibility(View.GONE);

            int avatar;
            // isRemoved is checked second, so a removed member gets the done icon even if also
            // scheduled or started; in transit still wins.
            if (cell.member.isInTransit()) {
                avatar = R.drawable.icon_crew_traveling;
            } else if (cell.member.isRemoved()) {
                avatar = R.drawable.icon_crew_done;
            } else if (cell.member.isScheduled()) {
                avatar = R.drawable.icon_crew_not_started;
            } else if (cell.member.isStarted()) {
                avatar = R.drawable.icon_crew_started;
            } else if (cell.member.isPaused()) {
                avatar = R.drawable.icon_crew_paused;
            } else if (cell.member.isDone()) {
                avatar = R.drawable.icon_crew_done;
            } else if (cell.member.isNoShow()) {
                avatar = R.drawable.icon_crew_no_show;
            } else {
                avatar = R.drawable.icon_crew_not_started;
            }

            statusIconView.setImageResource(avatar);

            // The avatar is set before this block, so it still shows when anything inside throws.
            try {
                User user = cell.member.getUser();
                nameView.setText(user.getUserName());

                if (cell.startTime != null) {
                    startView.setText(DateUtils.formatMinutes(cell.startTime));

                } else {
                    startView.setVisibility(View.GONE);
                    noStartView.setVisibility(View.VISIBLE);
                }

                // For example, showEnd=true with endTime=null shows the label and the placeholder.
                // showEnd=false leaves all three end views hidden from the reset.
                if (cell.showEnd) {
                    endLabel.setVisibility(View.VISIBLE);
                    if (cell.endTime == null) {
                        noEndView.setVisibility(View.VISIBLE);
                    } else {
                        endView.setVisibility(View.VISIBLE);
                        endView.setText(DateUtils.formatMinutes(cell.endTime));
                    }
                }

                if (cell.showTravel) {
                    travelLabel.setVisibility(View.VISIBLE);
                    if (cell.travelTime == null) {
                        noTravelView.setVisibility(View.VISIBLE);
                    } else {
                        travelView.setText(DateUtils.formatMinutes(cell.travelTime));
                        travelView.setVisibility(View.VISIBLE);
                    }
                }

                if (cell.highlighted) {
                    rowView.setBackgroundResource(R.drawable.divider_horizontal_hl);
                }

                // The intent is attached last inside the try, so a throw earlier in this block
                // leaves the row with no intent from this bind.
                attachIntent(new JobTimesFragment.JobUserTimesheetView(cell.job, cell.member.getUserId()));
            } catch (Exception e) {
                // Records the job and user refs as keys before the exception so the report can be
                // tied to this row, then shows the user_not_refreshed message.
                CrashReporting.recordKey("activity_ref", cell.member.getJobId());
                CrashReporting.recordKey("user_ref", cell.member.getUserId());
                CrashReporting.recordException(e);
                Toast.makeText(getContext(), R.string.user_not_refreshed, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCreateViews() {
            statusIconView = findView(R.id.user_avatar);
            nameView = findView(R.id.crew_time_header_name_view);

            startView = findView(R.id.start_time);
            noStartView = findView(R.id.no_start_time);

            endLabel = findView(R.id.end_time_label);
            endView = findView(R.id.end_time);
            noEndView = findView(R.id.no_end_time);
            travelLabel = findView(R.id.travel_time_label);
            travelView = findView(R.id.travel_time);
            noTravelView = findView(R.id.no_travel_time);

            rowView = findView(R.id.divider);
        }
    }
}
