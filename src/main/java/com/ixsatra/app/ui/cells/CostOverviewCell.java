/*
 * Shows a label beside a monetary amount as a plain content row.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

import java.math.BigDecimal;

public class CostOverviewCell extends Cell {

    @Override
    public int getLayoutId() {
        return R.layout.listitem_costoverview;
    }

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    public String label;
    /**
     * Must be non-null before binding. BigDecimal.toString keeps the scale, so 12.50 shows as
     * "12.50", and may use exponent form, such as "1E+3".
     */
    public BigDecimal amount;

    public static class CostOverviewCellView extends Cell.CellView<CostOverviewCell> {
        private TextView titleView;
        private TextView amountView;

        public CostOverviewCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
            titleView.setText(cell.label);

            amountView.setText(cell.amount.toString());
        }

        @Override
        protected void onCreateViews() {
            titleView = (TextView) findView(R.id.titleText);
            amountView = (TextView) findView(R.id.amountText);
        }
    }
}
