/*
 * Renders one labor line in a job's price list. It shows the laborer's name, looked up in the
 * shared user store, along with the labor rate, the line's minutes formatted by DateUtils and the
 * total cost. The caller sets readOnly and expanded. The expanded flag picks the arrow icon and
 * the visibility of the details container. Unless the cell is readOnly, tapping the row sends a
 * LaborLineExpandOrContract intent carrying the line; this view only reads expanded and never
 * changes it.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.ui.JobPricesFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.LaborLine;

import java.math.BigDecimal;

/*
Line cells must do the following:
* - display (at least) the summary view, and possibly also the details view
* - whichever view is displayed, clicking on the whole view triggers an event to expand/contract the details view
*/
public class CrewPriceListCell extends Cell {
    public static class CrewPriceListCellView extends CellView<CrewPriceListCell> {
        private TextView employeeNameView;
        private TextView quantityView;
        private TextView dateView;
        private TextView totalView;
        private ImageView expandIconView;
        private View detailsView;

        public CrewPriceListCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
            FaDataStores dataStores = FaDataStores.getInstance();

            // Looks up the laborer by the line's user reference; the name is read directly from
            // the lookup result.
            User laborer = dataStores.userStore.get(cell.laborLine.getUserRef());
            employeeNameView.setText(laborer.getUserName());

            quantityView.setText(cell.laborLine.getLaborRate().getRate().toString());

            Long minutes = cell.laborLine.getMinutes();
            String dateString = DateUtils.formatMinutes(minutes);
            dateView.setText(dateString);

            // The total is shown with the BigDecimal's own scale and no currency formatting; for
            // example, a total of 12.50 is displayed as "12.50".
            BigDecimal totalBigDecimal = cell.laborLine.getTotalCost();
            totalView.setText(totalBigDecimal.toString());

            final int resId = cell.expanded ? R.drawable.arrow_up : R.drawable.arrow_down;
            expandIconView.setImageResource(resId);
            // In read-only mode the arrow is INVISIBLE rather than GONE, so the row layout keeps
            // its space. No intent is attached, so a tap cannot expand the row, although the
            // details still follow expanded.
            expandIconView.setVisibility(cell.readOnly ? View.INVISIBLE : View.VISIBLE);
            detailsView.setVisibility(cell.expanded ? View.VISIBLE : View.GONE);

            if (!cell.readOnly) {
                this.attachIntent(new JobPricesFragment.LaborLineExpandOrContract(cell.laborLine));
            }
        }

        @Override
        protected void onCreateViews() {
            employeeNameView = findView(R.id.labor_line_user_name);
            quantityView = findView(R.id.labor_line_rate);
            dateView = findView(R.id.labor_line_date);
            totalView = findView(R.id.labor_line_price);
            expandIconView = findView(R.id.labor_line_expd_icon);
            detailsView = findView(R.id.labor_line_details_container);
        }

        /**
         * Suppresses the top divider for price-list rows.
         */
        @Override
        protected boolean hasTopDivider() {
            return false;
        }
    }

    /**
     * Both flags start false, so a new cell is collapsed and responds to taps.
     */
    public boolean readOnly;
    public boolean expanded;
    public LaborLine laborLine;

    public CrewPriceListCell(LaborLine laborLine) {
        this.laborLine = laborLine;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_crew_price_list_item;
    }
}
