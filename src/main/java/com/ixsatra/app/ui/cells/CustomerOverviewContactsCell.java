/*
 * A customer overview row that summarises how many contacts the customer has. It shows the
 * selected state with an icon and with BackState.SELECTED, and tapping the row goes to the
 * customer's contacts screen. The view formats contactCount into a localized label and attaches a
 * CustomerContactsView intent built from the cell's customer on every bind.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.ui.CustomerContactsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

import java.text.MessageFormat;

public class CustomerOverviewContactsCell extends Cell {

    public Customer customer;

    public int contactCount;

    public boolean selected;

    /**
     * Selection takes priority: a selected row reports SELECTED, and any other row reports
     * CLICKABLE.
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
        return R.layout.cell_customer_overview_contacts;
    }


    public static class CustomerOverviewContactsCellView extends CellView<CustomerOverviewContactsCell> {

        private TextView summaryText;
        private ImageView selectedIcon;

        public CustomerOverviewContactsCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            summaryText = (TextView) findView(R.id.txtSummary);
            selectedIcon = (ImageView) findView(R.id.imgSelected);
        }

        @Override
        protected void onCellBound() {
            // MessageFormat fills argument 0 of the label_contact_count pattern with the count.
            // Numbers are formatted with the locale's grouping, so 1234 appears as "1,234" in an
            // English locale.
            summaryText.setText(MessageFormat.format(getResources().getString(R.string.label_contact_count), cell.contactCount));

            // GONE removes the icon's space when the row is not selected, unlike INVISIBLE.
            setViewVisibility(selectedIcon, cell.selected ? View.VISIBLE : View.GONE);

            attachIntent(new CustomerContactsFragment.CustomerContactsView(cell.customer));

        }
    }
}
