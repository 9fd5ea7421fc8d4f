/*
 * A customer overview row that shows the customer's name, notes, phone and email. Tapping it opens
 * the customer's details screen, and selection is shown both by an icon and by BackState.SELECTED.
 * The text is filled only when customer is non-null, but the selection icon and the
 * CustomerDetailsView intent are set on every bind.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.ui.CustomerDetailsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class CustomerOverviewDetailsCell extends Cell {

    public Customer customer;

    public boolean selected;

    /**
     * A selected row reports SELECTED, and any other row reports CLICKABLE.
     */
    @Override
    protected BackState getBackState() {
        if (selected) {
            return BackState.SELECTED;
        }

        return BackState.CLICKABLE;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_customer_overview_details;
    }


    public static class CustomerOverviewDetailsCellView extends CellView<CustomerOverviewDetailsCell> {

        private TextView nameText;
        private TextView subtitleText;
        private TextView phoneText;
        private TextView emailText;
        private ImageView selectedIcon;

        public CustomerOverviewDetailsCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            nameText = (TextView) findView(R.id.txtName);
            subtitleText = (TextView) findView(R.id.txtSubtitle);
            phoneText = (TextView) findView(R.id.txtPhone);
            emailText = (TextView) findView(R.id.txtEmail);
            selectedIcon = (ImageView) findView(R.id.imgSelected);
        }

        @Override
        protected void onCellBound() {
            // When customer is null the four text views are left unchanged by this bind.
            if (cell.customer != null) {
                nameText.setText(cell.customer.getName());
                // The subtitle line shows the customer's notes.
                subtitleText.setText(cell.customer.getNotes());
                phoneText.setText(cell.customer.getTelno());
                emailText.setText(cell.customer.getEmail());
            }
            setViewVisibility(selectedIcon, cell.selected ? View.VISIBLE : View.GONE);

            // The intent is built from cell.customer even when the text block above was skipped
            // because customer is null.
            attachIntent(new CustomerDetailsFragment.CustomerDetailsView(cell.customer));
        }
    }
}
