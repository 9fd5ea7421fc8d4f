/*
 * Defines a header row that carries only a title and always reports the HEADER background state.
 * Its view holder binds the title into the text view found under tvInfo in the header layout.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class TwoColumnHeaderCell extends Cell {

    public String title;

    @Override
    protected BackState getBackState() {
        return BackState.HEADER;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_two_column_header;
    }

    public static class TwoColumnHeaderCellView extends CellView<TwoColumnHeaderCell> {

        TextView titleView;

        public TwoColumnHeaderCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
            // The title is set as it is, with no blank check, unlike the subtitle and detail
            // columns of TwoColumnCell.
            titleView.setText(cell.title);
        }

        @Override
        protected void onCreateViews() {
            titleView = (TextView) findView(R.id.tvInfo);
        }
    }
}
