/*
 * Shows a header cell with a TIP background whose two buttons broadcast select-all and
 * deselect-all intents for the custom fields screen.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.CustomFieldsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.widgets.DontPressWithParentButton;

public class CustomFieldsHeaderCell extends Cell {

    @Override
    public int getLayoutId() {
        return R.layout.cell_custom_fields_header;
    }

    @Override
    protected BackState getBackState() {
        // Always returns TIP, whatever state the cell is in.
        return BackState.TIP;
    }

    public static class CustomFieldsHeaderCellView extends CellView<CustomFieldsHeaderCell> {

        private DontPressWithParentButton selectAllButton, deselectAllButton;

        public CustomFieldsHeaderCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            selectAllButton = findView(R.id.selectAll);
            deselectAllButton = findView(R.id.deselectAll);
        }

        @Override
        protected void onCellBound() {
            // A fresh intent is attached to each button on every bind; neither intent carries
            // data, so each only signals which button was pressed.
            attachIntentTo(selectAllButton, new CustomFieldsFragment.CustomFieldsSelectAll());

            attachIntentTo(deselectAllButton, new CustomFieldsFragment.CustomFieldsDeselectAll());
        }
    }

}
