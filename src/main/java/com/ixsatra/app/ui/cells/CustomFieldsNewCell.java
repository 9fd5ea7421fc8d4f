/*
 * Shows an asset's custom fields in a table and, when the cell is editable, a floating add button
 * that hands the asset to the cell's listener. The table is configured and loaded once when the
 * views are created. The button's state and click handler are set again on every bind.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.widgets.CustomFieldsTableLayoutLegacy;
import com.github.clans.fab.FloatingActionButton;

import org.json.JSONArray;

public class CustomFieldsNewCell extends Cell {

    public Asset asset;
    /**
     * manualSave turns the table's auto-save off; editable controls both deletion in the table and
     * the add button.
     */
    public boolean manualSave, editable;
    AddCustomFieldsInterface listener;

    public CustomFieldsNewCell(Asset asset, boolean manualSave, boolean editable, final AddCustomFieldsInterface listener) {
        this.asset = asset;
        this.manualSave = manualSave;
        this.editable = editable;
        this.listener = listener;
    }

    public JSONArray toJsonArray() {
        // A null asset yields an empty array rather than null.
        return (asset != null) ? asset.getCustomFields() : new JSONArray();
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_custom_fields_new;
    }

    public static class CustomFieldsNewCellView extends CellView<CustomFieldsNewCell> {

        FloatingActionButton addButton;

        public CustomFieldsNewCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            CustomFieldsTableLayoutLegacy customFieldsTable = (CustomFieldsTableLayoutLegacy) findViewById(R.id.customFieldsTable);
            customFieldsTable.setAutoSave(!cell.manualSave);
            customFieldsTable.setDeletionEnabled(cell.editable);
            // This setup runs in onCreateViews, so it reflects the cell's fields when the views
            // were created, not on later binds.
            customFieldsTable.load(cell.asset, null, null, cell.manualSave);

            RelativeLayout rl = (RelativeLayout) findViewById(R.id.customFieldsFabLayout);
            addButton = (FloatingActionButton) findViewById(R.id.addCustomFieldButton);
            // GONE hides the whole button layout and also removes its space when editing is off.
            rl.setVisibility(cell.editable ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onCellBound() {
            if (cell.editable) {
                addButton.setEnabled(true);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.listener.onAddCustomField(cell.asset);
                    }
                });
            } else {
                addButton.setEnabled(false);
                // The handler is cleared as well as the button being disabled, so the disabled
                // button keeps no callback for this cell.
                addButton.setOnClickListener(null);
            }

        }
    }

    public interface AddCustomFieldsInterface {
        public void onAddCustomField(Asset asset);
    }
}
