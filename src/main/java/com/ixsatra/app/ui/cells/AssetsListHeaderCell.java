/*
 * A fixed section-title row for asset lists with the HEADER back state; binding does nothing
 * because the layout holds all of its content.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class AssetsListHeaderCell extends Cell {
    @Override
    protected BackState getBackState() {
        return BackState.HEADER;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_job_section_title;
    }

    public static class AssetsListHeaderCellView extends Cell.CellView<AssetsListHeaderCell> {

        public AssetsListHeaderCellView(Cell cell, Context context, ViewGroup root) {
            super(cell, context, root);
        }

        /**
         * Nothing is bound, so every instance looks the same.
         */
        @Override
        protected void onCellBound() {

        }

        @Override
        protected void onCreateViews() {

        }
    }
}
