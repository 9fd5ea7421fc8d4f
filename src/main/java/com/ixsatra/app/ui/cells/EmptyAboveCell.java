/*
 * A spacer cell with the cell_empty_above layout. It does not override getBackState, so it uses
 * whatever Cell provides by default. Its view looks up no widgets and binds nothing.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class EmptyAboveCell extends Cell {

    @Override
    public int getLayoutId() {
        return R.layout.cell_empty_above;
    }

    public static class EmptyAboveCellView extends CellView<EmptyAboveCell> {

        public EmptyAboveCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {}

        @Override
        protected void onCellBound() {}
    }
}
