/*
 * Supplies only a layout for a cell that carries no data; its view looks up no children and binds
 * nothing, so every instance looks the same.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class FormSpaceCell extends Cell {


    @Override
    public int getLayoutId() {
        return R.layout.form_space_cell;
    }

    public static class FormSpaceCellView extends CellView<FormSpaceCell> {

        public FormSpaceCellView(Cell cell, Context context, ViewGroup parent) {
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
