/*
 * Shows one item attached to a task as a row with its name and a delete control. The caller sets
 * the public associate, item and task fields before binding, and item must be non-null because its
 * name is read on bind. When FormHelper.canEditModel allows the task, both the delete view and its
 * text broadcast an AssociateDelete carrying the associate.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Associate;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.ui.TaskFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.FormHelper;

public class FormTaskItemCell extends Cell {

    public Associate associate;
    public Item item;
    public Task task;


    @Override
    public int getLayoutId() {
        return R.layout.form_task_item_cell;
    }

    public static class FormTaskItemCellView extends CellView<FormTaskItemCell> {

        // views
        private TextView titleView;
        private View deleteView;

        public FormTaskItemCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            this.titleView = (TextView) findView(R.id.form_task_item_title_view);
            this.deleteView = findView(R.id.form_task_item_delete_view);
        }

        @Override
        protected void onCellBound() {
            this.titleView.setText(this.cell.item.getName());
            if (FormHelper.canEditModel(this.cell.task)) {
                attachIntentTo(this.deleteView, new TaskFragment.AssociateDelete(this.cell.associate));
                attachIntentTo((TextView) findView(R.id.form_task_item_delete_text), new TaskFragment.AssociateDelete(this.cell.associate));
                return;
            }
            // Reached only when the task cannot be edited; INVISIBLE hides the control but keeps
            // its space in the layout.
            this.deleteView.setVisibility(View.INVISIBLE);
        }
    }
}
