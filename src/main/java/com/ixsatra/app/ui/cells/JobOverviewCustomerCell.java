/*
 * Shows the customer and site of a job in the job overview, with an on-hold marker and, for sites
 * that use coordinates, a latitude and longitude line. A missing customer or location falls back
 * to generic placeholder strings. When a customer is present, tapping opens the JobActivity
 * customer-details view built from the job, time slot, customer, location and contact; without
 * one, the click listener is cleared.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.ui.JobActivity;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.google.android.gms.maps.model.LatLng;

public class JobOverviewCustomerCell extends Cell {

    public Job job;
    public TimeSlot timeSlot;
    public Customer customer;
    public Location location;
    public Contact contact;
    /**
     * Drives both the selected background and the expand arrow.
     */
    public boolean expanded;

    @Override
    protected BackState getBackState() {
        return expanded ? BackState.SELECTED : BackState.CLICKABLE;
    }

    @Override
    public int getLayoutId() {
        return R.layout.job_overview_customer_cell_view;
    }

    public static class JobOverviewCustomerCellView extends CellView<JobOverviewCustomerCell> {

        private TextView customerNameText;
        private TextView locationNameText;
        private TextView addressLineText;
        private View coordinatesRow;
        private TextView longitudeText;
        private TextView latitudeText;
        private ImageView customerIcon;
        private ImageView expandArrow;

        public JobOverviewCustomerCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            customerNameText = findView(R.id.customer_name_text);
            addressLineText = findView(R.id.street_address_text);
            locationNameText = findView(R.id.customer_address_text);

            coordinatesRow = findView(R.id.coordinates_support_line);
            latitudeText = findView(R.id.latitude_data_text);
            longitudeText = findView(R.id.longitude_data_text);

            customerIcon = findView(R.id.customer_icon);
            expandArrow = findView(R.id.expand_arrow);
        }

        @Override
        protected void onCellBound() {
            if (cell.customer != null) {
                customerNameText.setText(cell.customer.getName());
                // The icon marks an on-hold customer. INVISIBLE rather than GONE keeps the icon's
                // space in the layout.
                if (cell.customer.isOnHold())
                    customerIcon.setVisibility(View.VISIBLE);
                else
                    customerIcon.setVisibility(View.INVISIBLE);
            } else {
                customerNameText.setText(getResources().getString(R.string.customer));
                customerIcon.setVisibility(View.INVISIBLE);
            }

            if (cell.location != null) {
                // locationNameText receives the ', '-joined address and addressLineText the
                // location's name. With no location, the first shows a generic placeholder and the
                // second is emptied.
                locationNameText.setText(cell.location.getFormattedAddress(", "));
                addressLineText.setText(cell.location.getName());
            } else {
                locationNameText.setText(getResources().getString(R.string.location));
                addressLineText.setText("");
            }

            // The row is visible only for locations that use lat/lng, but both coordinate texts
            // are filled either way. A missing LatLng shows the null_latlng string in each.
            coordinatesRow.setVisibility(cell.location != null && cell.location.isUseLatLng() ? View.VISIBLE : View.GONE);
            LatLng llData = cell.location != null ? cell.location.getLatLng() : null;
            if (llData != null) {
                // Latitude and longitude are both formatted with the double_formatter pattern from
                // resources.
                String format = getContext().getString(R.string.double_formatter);
                latitudeText.setText(String.format(format, llData.latitude));
                longitudeText.setText(String.format(format, llData.longitude));
            } else {
                String nullLatLng = getContext().getString(R.string.null_latlng);
                latitudeText.setText(nullLatLng);
                longitudeText.setText(nullLatLng);
            }

            setViewVisibility(expandArrow, cell.expanded ? View.VISIBLE : View.GONE);

            // The details view needs a customer, so without one the listener is cleared and the
            // cell has no tap action.
            if (cell.customer != null)
                attachIntent(new JobActivity.JobCustomerDetailsView(cell.job, cell.timeSlot, cell.customer, cell.location, cell.contact));
            else
                setOnClickListener(null);
        }
    }
}
