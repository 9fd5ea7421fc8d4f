/*
 * Renders a row of time-tracking buttons for one crew member on a job: start, pause, complete, and
 * travel start/end. Binding first disables every button. It re-enables each one from the member
 * and job state only when all three hold: the member is non-null, the job is locked for the
 * current user or the member is not blocked on it, and the job substate is not flagged. In that
 * branch each shown button gets a CrewFragment intent carrying the member, whatever its enabled
 * state. Otherwise every listener is cleared.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.ui.CrewFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrewMember;

public class CrewTimeActionsCell extends Cell {
    public CrewMember member;
    public Job job;
    /**
     * showTravel controls both the visibility of the travel container and whether the travel
     * buttons get intents.
     */
    public boolean showTravel;

    @Override
    protected BackState getBackState() {
        return BackState.NONE;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_crew_time_actions;
    }

    public static class CrewTimeActionsCellView extends CellView<CrewTimeActionsCell> {
        private View startButton;
        private View pauseButton;
        private View completeButton;
        private View travelContainer;
        private View travelStartButton;
        private View travelEndButton;

        public CrewTimeActionsCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected boolean hasHeader() {
            return true;
        }

        @Override
        protected boolean hasFooter() {
            return true;
        }

        @Override
        protected void onCellBound() {
            startButton.setEnabled(false);
            pauseButton.setEnabled(false);
            completeButton.setEnabled(false);

            travelContainer.setVisibility(cell.showTravel ? View.VISIBLE : View.GONE);
            travelStartButton.setEnabled(false);
            travelEndButton.setEnabled(false);

            // A null member short-circuits before job is touched. With a non-null member, job must
            // also be non-null because it is dereferenced. For example, an unblocked member on a
            // flagged substate still falls to the else branch.
            if (cell.member != null && (cell.job.isLockedForCurrentUser() || !cell.member.isBlocked(cell.job))
                    && !cell.job.isSubstateFlagged()) {

                // Because && binds tighter than ||, the second group means canMemberStart, or else
                // not completed and in transit. For example, with a completed job,
                // canMemberStart=false and the first group false, start stays disabled.
                boolean canStart = (cell.member.canStart() && cell.job.canBeStopped())
                        || (cell.job.canMemberStart(cell.member) || !cell.job.isCompleted() && cell.member.isInTransit());

                startButton.setEnabled(canStart);
                pauseButton.setEnabled(cell.member.canPause());
                // A scheduled member cannot complete even when canComplete reports true.
                completeButton.setEnabled(cell.member.canComplete() && !cell.member.isScheduled());
                if (cell.showTravel) {
                    travelStartButton.setEnabled(cell.member.canStartTravel(cell.job));
                    travelEndButton.setEnabled(cell.member.isInTransit());
                }

                // These intents are attached no matter which buttons were enabled above.
                this.attachIntentTo(startButton, new CrewFragment.CrewMemberStart(cell.member));
                this.attachIntentTo(pauseButton, new CrewFragment.CrewMemberPause(cell.member));
                this.attachIntentTo(completeButton, new CrewFragment.CrewMemberComplete(cell.member));
                if (cell.showTravel) {
                    this.attachIntentTo(travelStartButton, new CrewFragment.CrewMemberTravelStart(cell.member));
                    this.attachIntentTo(travelEndButton, new CrewFragment.CrewMemberTravelEnd(cell.member));
                } else {
                    // Clears any travel listeners left over from an earlier bind where showTravel
                    // was true.
                    travelStartButton.setOnClickListener(null);
                    travelEndButton.setOnClickListener(null);
                }
            } else {
                startButton.setOnClickListener(null);
                pauseButton.setOnClickListener(null);
                completeButton.setOnClickListener(null);
                travelStartButton.setOnClickListener(null);
                travelEndButton.setOnClickListener(null);
            }

        }

        @Override
        protected void onCreateViews() {
            startButton = findView(R.id.start_button);
            pauseButton = findView(R.id.pause_button);
            completeButton = findView(R.id.complete_button);
            travelContainer = findView(R.id.travel_button_container);
            travelStartButton = findView(R.id.travel_start_button);
            travelEndButton = findView(R.id.travel_end_button);
        }
    }
}
