/*
 * Shows two lines of text in a form: the caller sets primaryText and secondaryText on the cell,
 * and each bind copies them into the two TextViews.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class FormTextInfoCell extends Cell {

    /**
     * Both texts are read on every bind, so a change made to the cell shows once the cell is bound
     * again.
     */
    public String primaryText = "";
    public String secondaryText = "";

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    @Override
    public int getLayoutId() {
        return R.layout.form_text_info_cell;
    }

    public static class FormTextInfoCellView extends CellView<FormTextInfoCell> {

        // views
        private TextView primaryTextView;
        private TextView secondaryTextView;

        public FormTextInfoCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            this.primaryTextView = (TextView) findView(R.id.form_text_info_primary_text_view);
            this.secondaryTextView = (TextView) findView(R.id.form_text_info_secondary_text_view);
        }

        @Override
        protected void onCellBound() {
            this.primaryTextView.setText(this.cell.primaryText);
            this.secondaryTextView.setText(this.cell.secondaryText);
        }
    }
}
