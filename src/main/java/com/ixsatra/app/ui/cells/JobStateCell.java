/*
 * Shows a job's state as a coloured icon and a label. onCellBound picks one of four label, colour
 * and icon sets by testing the job's state in this order: not started, completed, paused or
 * pause-held, then active. It then applies the chosen set to the icon view and the text.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.FAIcon;
import com.ixsatra.app.widgets.FAIconView;

public class JobStateCell extends Cell {
    /**
     * Must be set before binding, since every bind reads its state.
     */
    public Job job;

    @Override
    public int getLayoutId() {
        return R.layout.cell_job_state;
    }

    // ----------------------------------
    // VIEW
    // ----------------------------------
    public static class JobStateCellView extends CellView<JobStateCell> {

        // ----------------------------------
        // VIEWS
        // ----------------------------------
        private FAIconView stateIconView;
        private TextView stateTextView;

        // ----------------------------------
        // CONSTRUCTORS
        // ----------------------------------
        public JobStateCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        // ----------------------------------
        // VIEW LIFECYCLE
        // ----------------------------------
        @Override
        protected void onCreateViews() {
            stateIconView = (FAIconView) findView(R.id.stateIcon);
            stateTextView = (TextView) findView(R.id.stateTextView);
        }

        @Override
        protected void onCellBound() {

            // A job that is not started, completed or paused is shown as active.
            // The icon and colour default to the not-started ones.
            int stateNameResId = 0;
            // These are starting values: every branch below overwrites the label and colour, and
            // the not-started branch keeps the SCHEDULED icon.
            int iconColor = R.color.fa_state_not_started;
            FAIcon icon = FAIcon.SCHEDULED;

            if (cell.job.isNotStarted()) {
                stateNameResId = R.string.job_state_not_started;
                iconColor = R.color.fa_state_not_started;
            } else if (cell.job.isCompleted()) {
                stateNameResId = R.string.job_state_completed;
                iconColor = R.color.fa_state_completed;
                icon = FAIcon.COMPLETE;
            } else if (cell.job.isPauseHeld() || cell.job.isPaused()) {
                stateNameResId = R.string.job_state_pause_held;
                iconColor = R.color.fa_state_pause_held;
                icon = FAIcon.PAUSE;
            } else {
                // A running job is shown with the active state name, colour and icon.
                stateNameResId = R.string.job_state_active;
                iconColor = R.color.fa_state_active;
                icon = FAIcon.ACTIVE;
            }

            Resources res = getResources();
            // The chosen FAIcon is set first; the image drawable is then a solid ColorDrawable of
            // the chosen colour, read with getColor.
            stateIconView.setFAIcon(icon);
            stateIconView.setImageDrawable(new ColorDrawable(res.getColor(iconColor)));
            // stateNameResId is never 0 here, because each branch sets it.
            stateTextView.setText(res.getString(stateNameResId));
        }
    }
}
