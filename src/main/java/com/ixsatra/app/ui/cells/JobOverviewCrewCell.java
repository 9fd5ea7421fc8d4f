/*
 * Summarises a job's crew in the job overview: a total head count, the crew name and per-role
 * counts. The caller sets the counts and an int role, and each of the five role rows is shown only
 * when role equals that row's number, so at most one row is visible per cell. Each count shows a
 * grey icon with muted text when zero, and otherwise a black icon with a text colour specific to
 * that role. The lead row can appear only when the job's workflow enables travel time. Tapping the
 * cell opens the JobActivity crew view for the job and time slot.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.ui.JobActivity;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.FAWorkflowPermissions;

import java.text.MessageFormat;

public class JobOverviewCrewCell extends Cell {

    public Job job;
    public TimeSlot timeSlot;
    /**
     * Selects the single role row to show: 16 for lead, 1 helper, 2 apprentice, 3 operator and 4
     * observer. Any other value hides all five rows.
     */
    public int role;
    public String crewName;

    /**
     * Header total, set separately from the per-role counts below; this cell never adds those
     * counts up.
     */
    public int crewCount;
    public int apprenticeCount;
    public int helperCount;
    public int operatorCount;
    public int observerCount;
    public int leadCount;
    /**
     * Drives both the selected background and the visibility of the expand arrow.
     */
    public boolean expanded;

    @Override
    protected BackState getBackState() {
        return expanded ? BackState.SELECTED : BackState.CLICKABLE;
    }

    @Override
    public int getLayoutId() {
        return R.layout.job_overview_crew_cell_view;
    }

    public static class JobOverviewCrewCellView extends CellView<JobOverviewCrewCell> {

        private TextView totalLabel;
        private View apprenticeRow;
        private View helperRow;
        private View operatorRow;
        private View observerRow;
        private View leadRow;
        private TextView crewNameText;
        private TextView apprenticeCountText;
        private TextView helperCountText;
        private TextView operatorCountText;
        private TextView observerCountText;
        private TextView leadCountText;
        private ImageView apprenticeIcon;
        private ImageView helperIcon;
        private ImageView operatorIcon;
        private ImageView observerIcon;
        private ImageView leadIcon;
        private ImageView expandArrow;

        public JobOverviewCrewCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            totalLabel = findView(R.id.total_crew_text);
            crewNameText = findView(R.id.crew_name_text);

            leadCountText = findView(R.id.lead_count_text);
            leadRow = findView(R.id.lead_role);
            leadIcon = findView(R.id.lead_icon);

            helperCountText = findView(R.id.helper_count_text);
            helperRow = findView(R.id.helper_role);
            helperIcon = findView(R.id.helper_icon);

            apprenticeCountText = findView(R.id.apprentice_count_text);
            apprenticeRow = findView(R.id.apprentice_role);
            apprenticeIcon = findView(R.id.apprentice_icon);

            operatorCountText = findView(R.id.operator_count_text);
            operatorRow = findView(R.id.operator_role);
            operatorIcon = findView(R.id.operator_icon);

            observerCountText = findView(R.id.observer_count_text);
            observerRow = findView(R.id.observer_role);
            observerIcon = findView(R.id.observer_icon);

            expandArrow = findView(R.id.expand_arrow);
        }

        @Override
        protected void onCellBound() {
            Resources resources = getResources();
            int mutedColour = resources.getColor(R.color.muted_text);
            // crewCount is substituted as argument 0 of the plural_persons MessageFormat pattern.
            totalLabel.setText(MessageFormat.format(resources.getString(R.string.plural_persons), cell.crewCount));
            crewNameText.setText(cell.crewName);

            // Lead views appear only for jobs with travel time enabled, and the row also needs
            // role 16. The else branch hides the count text and icon themselves, so this branch
            // sets them visible explicitly rather than relying on the layout defaults.
            if (FAWorkflowPermissions.isTravelTimeEnabled(cell.job)) {
                leadRow.setVisibility(cell.role == 16 ? View.VISIBLE : View.GONE);
                leadCountText.setVisibility(View.VISIBLE);
                leadIcon.setVisibility(View.VISIBLE);
                leadCountText.setText(String.format(resources.getString(R.string.job_overview_crew_member_count), cell.leadCount));
                // For example, leadCount 0 gives lead_grey with muted text, while leadCount 2
                // gives lead_black with black_primary_text.
                leadIcon.setImageDrawable(ContextCompat.getDrawable(FAApplication.getAppContext(), cell.leadCount == 0 ? R.drawable.lead_grey : R.drawable.lead_black));
                leadCountText.setTextColor(cell.leadCount == 0 ? mutedColour : resources.getColor(R.color.black_primary_text));
            } else {
                leadCountText.setVisibility(View.GONE);
                leadIcon.setVisibility(View.GONE);
                leadRow.setVisibility(View.GONE);
            }

            // The helper, apprentice, operator and observer blocks repeat one pattern. Each row is
            // visible only for its role value, its count is formatted with
            // job_overview_crew_member_count, and a zero count gets the grey icon and muted
            // colour. Only the colour used for a non-zero count differs between roles.
            helperRow.setVisibility(cell.role == 1 ? View.VISIBLE : View.GONE);
            helperCountText.setText(String.format(resources.getString(R.string.job_overview_crew_member_count), cell.helperCount));
            helperIcon.setImageDrawable(ContextCompat.getDrawable(FAApplication.getAppContext(), cell.helperCount == 0 ? R.drawable.helper_grey : R.drawable.helper_black));
            // helperCount 0 gives helper_grey with muted text; helperCount 2 gives helper_black
            // with dark_grey_primary_text.
            helperCountText.setTextColor(cell.helperCount == 0 ? mutedColour : resources.getColor(R.color.dark_grey_primary_text));

            apprenticeRow.setVisibility(cell.role == 2 ? View.VISIBLE : View.GONE);
            apprenticeCountText.setText(String.format(resources.getString(R.string.job_overview_crew_member_count), cell.apprenticeCount));
            apprenticeIcon.setImageDrawable(ContextCompat.getDrawable(FAApplication.getAppContext(), cell.apprenticeCount == 0 ? R.drawable.apprentice_grey : R.drawable.apprentice_black));
            apprenticeCountText.setTextColor(cell.apprenticeCount == 0 ? mutedColour : resources.getColor(R.color.dark_grey_secondary_text));

            operatorRow.setVisibility(cell.role == 3 ? View.VISIBLE : View.GONE);
            operatorCountText.setText(String.format(resources.getString(R.string.job_overview_crew_member_count), cell.operatorCount));
            operatorIcon.setImageDrawable(ContextCompat.getDrawable(FAApplication.getAppContext(), cell.operatorCount == 0 ? R.drawable.operator_grey : R.drawable.operator_black));
            operatorCountText.setTextColor(cell.operatorCount == 0 ? mutedColour : resources.getColor(R.color.black_secondary_text));

            observerRow.setVisibility(cell.role == 4 ? View.VISIBLE : View.GONE);
            observerCountText.setText(String.format(resources.getString(R.string.job_overview_crew_member_count), cell.observerCount));
            observerIcon.setImageDrawable(ContextCompat.getDrawable(FAApplication.getAppContext(), cell.observerCount == 0 ? R.drawable.observer_grey : R.drawable.observer_black));
            observerCountText.setTextColor(cell.observerCount == 0 ? mutedColour : resources.getColor(R.color.light_black_secondary_text));

            setViewVisibility(expandArrow, cell.expanded ? View.VISIBLE : View.GONE);

            // The whole cell opens the crew view for this job and time slot, whatever the role or
            // counts.
            attachIntent(new JobActivity.JobCrewView(cell.job, cell.timeSlot));
        }
    }
}
