/*
 * A placeholder cell with the cell_disabled layout and a CONTENT back state. Its view has no
 * widgets to look up and nothing to bind, so the row's look comes entirely from the layout and the
 * cell base class.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class DisabledContentCell extends Cell {

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_disabled;
    }


    /**
     * Both hooks are empty, so binding never changes the inflated layout.
     */
    public static class DisabledContentCellView extends CellView<DisabledContentCell> {

        public DisabledContentCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
        }

        @Override
        protected void onCellBound() {
        }
    }
}
