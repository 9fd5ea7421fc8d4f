/*
 * A blank filler cell with the cell_empty layout and a NONE back state. Its view binds nothing and
 * returns false for the dual-pane margin and top divider hooks, which the base view class
 * consults.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class EmptyCell extends Cell {

    @Override
    protected BackState getBackState() {
        return BackState.NONE;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_empty;
    }

    public static class EmptyCellView extends CellView<EmptyCell> {

        public EmptyCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
        }

        @Override
        protected void onCellBound() {
        }

        /**
         * Returning false turns off both the dual-pane margins and the top divider that the base
         * view could add to this filler row.
         */
        @Override
        protected boolean hasDualPaneMargins() {
            return false;
        }

        @Override
        protected boolean hasTopDivider() {
            return false;
        }
    }
}
