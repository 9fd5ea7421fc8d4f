/*
 * Defines a row that shows a single tip text and always uses the TIP background state. Its view
 * holder finds one text view in the tip layout and copies the cell's text into it on each bind.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.R;

public class TwoColumnSpanTipCell extends Cell {

    public String text;

    @Override
    protected Cell.BackState getBackState() {
        return Cell.BackState.TIP;
    }

    @Override
    public int getLayoutId() {
        // The fully qualified R here is the same class as the imported R.
        return com.ixsatra.app.R.layout.cell_two_column_tip;
    }

    public static class TwoColumnSpanTipCellView extends CellView<TwoColumnSpanTipCell> {

        private TextView textView;

        public TwoColumnSpanTipCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
            textView.setText(cell.text);
        }

        @Override
        protected void onCreateViews() {
            textView = (TextView) findView(R.id.textView);
        }
    }
}
