/*
 * A customer overview row that shows the customer's primary location and the number of locations.
 * Tapping it opens the customer's locations screen, and selection works the same way as in the
 * other overview rows. The view reads the single location from the customer. When there is none,
 * the title, address and count are all blanked.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.ui.CustomerLocationsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

import java.text.MessageFormat;

/**
 * customer must be non-null when the row is bound, because onCellBound calls getLocation on it
 * without a check.
 */
public class CustomerOverviewLocationsCell extends Cell {

    public Customer customer;

    /**
     * Shown only when the customer has a primary location; otherwise the count text is emptied.
     */
    public int locationCount;

    public boolean selected;

    @Override
    protected BackState getBackState() {
        if (selected) {
            return BackState.SELECTED;
        }

        return BackState.CLICKABLE;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_customer_overview_locations;
    }


    public static class CustomerOverviewLocationsCellView extends CellView<CustomerOverviewLocationsCell> {

        private TextView titleText;
        private TextView subtitleText;
        private TextView countText;
        private ImageView selectedIcon;

        public CustomerOverviewLocationsCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            titleText = (TextView) findView(R.id.txtTitle);
            subtitleText = (TextView) findView(R.id.txtAddress);
            countText = (TextView) findView(R.id.txtCount);
            selectedIcon = (ImageView) findView(R.id.imgSelected);
        }

        @Override
        protected void onCellBound() {

            Location location = cell.customer.getLocation();

            if (location != null) {
                // A null name is shown as empty text.
                titleText.setText(location.getName() != null ? location.getName() : "");

                // The text of R.string.location_empty is passed to getFormattedAddress along with
                // the request.
                subtitleText.setText(location.getFormattedAddress(getResources().getString(R.string.location_empty)));
                titleText.setText(location.getName());
                // MessageFormat fills argument 0 of label_location_count with locationCount, for
                // example 3 fills the pattern's count with "3".
                countText.setText(MessageFormat.format(getResources().getString(R.string.label_location_count), cell.locationCount));
            } else {
                // All three texts are cleared so that a row without a location shows no text left
                // from an earlier bind.
                titleText.setText("");
                subtitleText.setText("");
                countText.setText("");
            }

            setViewVisibility(selectedIcon, cell.selected ? View.VISIBLE : View.GONE);

            // The intent carries the customer, so tapping opens that customer's locations.
            attachIntent(new CustomerLocationsFragment.CustomerLocationsView(cell.customer));
        }
    }
}
