/*
 * Renders a static header row for the crew price list on the glossy header background. Its nested
 * view has empty create and bind hooks, so the row shows the inflated layout exactly as defined.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class CrewPriceListHeaderCell extends Cell {
    @Override
    public int getLayoutId() {
        return R.layout.cell_crew_price_list_header;
    }

    @Override
    protected BackState getBackState() {
        return BackState.HEADER_GLOSSY;
    }

    public static class JumpCellView extends CellView<JumpCell> {
        public JumpCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
        }

        @Override
        protected void onCreateViews() {
        }
    }
}
