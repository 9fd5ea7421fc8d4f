/*
 * Shows a task's custom fields together with an accomplished record. Auto-save follows the
 * editable flag and deletion is always off. When editable, the floating add button opens the
 * available-custom-fields screen with both objects as extras, launched for a result from the
 * hosting tasks activity.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.ui.CustomFieldsAvailableActivity;
import com.ixsatra.app.ui.JobAssetTasksActivity;
import com.ixsatra.app.ui.JobTasksActivity;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.widgets.CustomFieldsTableLayoutLegacy;
import com.github.clans.fab.FloatingActionButton;

public class CustomFieldsNewCellAccomplished extends Cell {

    public Task task;
    public Accomplished accomplished;
    public boolean editable;
    AddCustomFieldsInterface listener;

    public CustomFieldsNewCellAccomplished(Task task, Accomplished accomplished, boolean editable, final AddCustomFieldsInterface listener) {
        this.task = task;
        this.accomplished = accomplished;
        this.editable = editable;
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_custom_fields_new;
    }

    public static class CustomFieldsNewCellView extends CellView<CustomFieldsNewCellAccomplished> {

        FloatingActionButton addButton;

        public CustomFieldsNewCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            CustomFieldsTableLayoutLegacy customFieldsTable = (CustomFieldsTableLayoutLegacy) findViewById(R.id.customFieldsTable);
            // Auto-save follows editable, and editable is also passed to load; deletion stays off
            // whatever the flag is.
            customFieldsTable.setAutoSave(cell.editable);
            customFieldsTable.setDeletionEnabled(false);
            customFieldsTable.load(cell.task, cell.accomplished, null, cell.editable);

            RelativeLayout rl = (RelativeLayout) findViewById(R.id.customFieldsFabLayout);
            addButton = (FloatingActionButton) findViewById(R.id.addCustomFieldButton);
            // The button layout is always visible here; only the button itself is enabled or
            // disabled below.
            rl.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCellBound() {
            if (cell.editable) {
                addButton.setEnabled(true);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), CustomFieldsAvailableActivity.class);
                        // The accomplished record goes under wrap_instance_custom_field and the
                        // task under instance_custom_field.
                        intent.putExtra("wrap_instance_custom_field", cell.accomplished);
                        intent.putExtra("instance_custom_field", cell.task);
                        // Only the two task activities are handled; in any other context the click
                        // builds the intent and starts nothing. The result returns to that
                        // activity with request code 21, and the popup animations replace the
                        // default transition.
                        if (getContext() instanceof JobTasksActivity) {
                            ((JobTasksActivity) getContext()).startActivityForResult(intent, 21);
                            ((JobTasksActivity) getContext()).overridePendingTransition(R.anim.popup_in, R.anim.popup_out);
                        } else if (getContext() instanceof JobAssetTasksActivity) {
                            ((JobAssetTasksActivity) getContext()).startActivityForResult(intent, 21);
                            ((JobAssetTasksActivity) getContext()).overridePendingTransition(R.anim.popup_in, R.anim.popup_out);
                        }
                    }
                });
            } else {
                addButton.setEnabled(false);
                // Clearing the handler means taps on the disabled button start no screen.
                addButton.setOnClickListener(null);
            }

        }
    }

    public interface AddCustomFieldsInterface {
    }
}
