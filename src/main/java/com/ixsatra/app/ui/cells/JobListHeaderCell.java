/*
 * Builds the sortable header row of the jobs list and defines the sort orders it can request. Each
 * ORDER_BY constant holds SQL ordering terms, wrapped as OrderingPair objects whose direction
 * setDescending changes together. The view binds from the cell's orderBy, ascending and expanded
 * flags: it moves the indicator and arrow under the active column label and picks the arrow and
 * icon images. Tapping a column label saves the chosen constant's name in temporary storage and
 * broadcasts a JobsFragment order-change event, while tapping the sort icon sends an expansion
 * toggle instead.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.ui.JobsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.OrderingPair;

public class JobListHeaderCell extends Cell {

    /**
     * Each constant keeps its SQL ordering terms in the order given, one OrderingPair per term.
     * For JOB_ID, an id not starting with J or Q first gets a J prefix, so "123" sorts as prefix
     * 'J' with number 123 and "Q45" as 'Q' with 45. The numeric part is cast to REAL, so J9 comes
     * before J10 in ascending order, unlike a plain text comparison.
     */
    public enum ORDER_BY {
        TIME("scheduled_datetime"),
        START_DATETIME("start_datetime"),
        // Orders by the id's prefix letter first, then by its numeric part
        JOB_ID("SUBSTR((CASE WHEN SUBSTR(job_id, 1, 1) != 'J' AND SUBSTR(job_id, 1, 1) != 'Q' THEN 'J'||job_id ELSE job_id END), 1, 1)", "CAST(SUBSTR((CASE WHEN SUBSTR(job_id, 1, 1) != 'J' AND SUBSTR(job_id, 1, 1) != 'Q' THEN 'J'||job_id ELSE job_id END), 2) AS REAL)"),
        /**
         * COLLATE NOCASE makes customer names compare without regard to ASCII case.
         */
        CUSTOMER_NAME("customer.name COLLATE NOCASE"),
        GEO_ORDERING("location.postcode", "location.locality", "location.street_name", "asset.area", "asset.name"),
        /**
         * Ties on state fall through to substate, then scheduled time, then job id.
         */
        JOB_STATE("state", "substate", "scheduled_datetime", "job_id"),
        SLOT_STATE("slot.state");

        /**
         * Parses a stored name back to a constant, such as the toString value saved by the click
         * listener below. An unknown or null name yields null instead of the exception that
         * valueOf throws.
         */
        public static ORDER_BY fromName(String name) {
            try {
                return ORDER_BY.valueOf(name);
            } catch (Exception ignored) {
                return null;
            }
        }

        private final OrderingPair[] orderingPairs;
        private final String[] columns;

        /**
         * Builds one OrderingPair per column, each created with false as its second argument, so
         * columns and orderingPairs share indices.
         */
        ORDER_BY(String... sortBy) {
            columns = sortBy;
            orderingPairs = new OrderingPair[columns.length];
            for (int i = 0; i < columns.length; i++) {
                orderingPairs[i] = new OrderingPair(columns[i], false);
            }
        }

        /**
         * Overwrites the descending flag on every pair and returns the same array on each call.
         * Enum constants are singletons, so these pairs are shared by all callers and the most
         * recent call's direction applies to all of them.
         */
        public OrderingPair[] setDescending(boolean descending) {
            for (OrderingPair pair : orderingPairs) {
                pair.descending = descending;
            }
            return orderingPairs;
        }
    }

    /**
     * Active sort. onCellBound switches on it, so it must be non-null before the cell is bound.
     */
    public ORDER_BY orderBy;
    /**
     * Only chooses the direction arrow image: true shows arrow_up and false shows arrow_down.
     */
    public boolean ascending;
    /**
     * Chooses the sort icon image, not the list direction.
     */
    public boolean expanded;
    /**
     * Decides whether tapping the customer label requests GEO_ORDERING or CUSTOMER_NAME.
     */
    public boolean geoOrdering;

    @Override
    protected BackState getBackState() {
        return BackState.HEADER;
    }

    @Override
    public int getLayoutId() {
        return R.layout.job_list_header_cell_view;
    }

    public static class JobListHeaderCellView extends CellView<JobListHeaderCell> {

        private View jobStateSortView;
        private View customerSortView;
        private View jobIdSortView;
        private View timeSortView;
        private ImageView sortIcon;
        private ImageView sortIndicator;
        private ImageView stateSortArrow;
        private ImageView sortArrow;

        public JobListHeaderCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            jobStateSortView = findView(R.id.sort_status);
            customerSortView = findView(R.id.sort_customer);
            jobIdSortView = findView(R.id.sort_job_id);
            timeSortView = findView(R.id.sort_time);
            sortIcon = findView(R.id.sort_icon);
            sortIndicator = findView(R.id.sort_indicator);
            sortArrow = findView(R.id.large_sort_arrow);
            stateSortArrow = findView(R.id.slot_sort_arrow);
        }

        @Override
        protected void onCellBound() {
            // An expanded list shows the ascending icon and a collapsed one the descending icon,
            // independent of ascending.
            sortIcon.setImageResource(cell.expanded ? R.drawable.sort_ascending : R.drawable.sort_descending);
            View sortLabel = null;
            // Maps the active order to the label it marks. CUSTOMER_NAME and GEO_ORDERING share
            // the customer label because that label switches between them through geoOrdering.
            switch (cell.orderBy) {
                case TIME:
                    sortLabel = timeSortView;
                    break;
                case JOB_ID:
                    sortLabel = jobIdSortView;
                    break;
                case CUSTOMER_NAME:
                case GEO_ORDERING:
                    sortLabel = customerSortView;
                    break;
                case JOB_STATE:
                    sortLabel = jobStateSortView;
                    break;
            }

            int labelId = sortLabel.getId();
            // Aligning the indicator to both edges of the label stretches it to the label's width.
            // addRule replaces an earlier rule of the same kind, so rebinding with another order
            // moves the indicator instead of stacking rules.
            RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) sortIndicator.getLayoutParams();
            indicatorParams.addRule(RelativeLayout.ALIGN_RIGHT, labelId);
            indicatorParams.addRule(RelativeLayout.ALIGN_LEFT, labelId);
            sortIndicator.setLayoutParams(indicatorParams);

            ImageView visibleArrow;
            // Orders other than JOB_STATE use the large arrow, realigned to the active label's
            // right edge. JOB_STATE uses its own arrow where the layout places it, and the other
            // arrow is hidden in both cases.
            if (cell.orderBy != ORDER_BY.JOB_STATE) {
                visibleArrow = sortArrow;
                sortArrow.setVisibility(View.VISIBLE);
                stateSortArrow.setVisibility(View.GONE);
                RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) visibleArrow.getLayoutParams();
                arrowParams.addRule(RelativeLayout.ALIGN_RIGHT, labelId);
                sortArrow.setLayoutParams(arrowParams);
            } else {
                visibleArrow = stateSortArrow;
                sortArrow.setVisibility(View.GONE);
                stateSortArrow.setVisibility(View.VISIBLE);
            }
            visibleArrow.setImageResource(cell.ascending ? R.drawable.arrow_up : R.drawable.arrow_down);

            attachIntentTo(sortIcon, new JobsFragment.JobsListExpansionToggle());

            // All four labels share one listener, which branches on the tapped view's id.
            timeSortView.setOnClickListener(clickListener);
            jobIdSortView.setOnClickListener(clickListener);
            customerSortView.setOnClickListener(clickListener);
            jobStateSortView.setOnClickListener(clickListener);
        }

        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each branch first saves the order's name so it can be read back through
                // fromName, then broadcasts the same constant to JobsFragment.
                switch (view.getId()) {
                    case R.id.sort_job_id:
                        FAApplication.getTempStorage().setOrderBy(ORDER_BY.JOB_ID.toString());
                        new JobsFragment.JobsListOrderChanged(ORDER_BY.JOB_ID).broadcast();
                        break;

                    case R.id.sort_time:
                        FAApplication.getTempStorage().setOrderBy(ORDER_BY.TIME.toString());
                        new JobsFragment.JobsListOrderChanged(ORDER_BY.TIME).broadcast();
                        break;

                    case R.id.sort_customer:
                        // geoOrdering picks which of the two customer orders is both saved and
                        // broadcast, so the stored name and the event always agree.
                        FAApplication.getTempStorage().setOrderBy(cell.geoOrdering ? ORDER_BY.GEO_ORDERING.toString() : ORDER_BY.CUSTOMER_NAME.toString());
                        JobsFragment.JobsListOrderChanged listOrderChanged = cell.geoOrdering ? new JobsFragment.JobsListOrderChanged(ORDER_BY.GEO_ORDERING) : new JobsFragment.JobsListOrderChanged(ORDER_BY.CUSTOMER_NAME);
                        listOrderChanged.broadcast();
                        break;

                    case R.id.sort_status:
                        FAApplication.getTempStorage().setOrderBy(ORDER_BY.JOB_STATE.toString());
                        new JobsFragment.JobsListOrderChanged(ORDER_BY.JOB_STATE).broadcast();
                        break;
                }
            }
        };
    }
}
