/*
 * A customer header row: it shows the customer's name, phone and email and three counts, and
 * offers call, navigate, email and edit actions. Whoever builds the list sets the public fields on
 * the cell. The nested view looks up its widgets once in onCreateViews, and each onCellBound then
 * copies the fields into them and attaches click handlers. Those handlers capture the customer's
 * phone, email and locations at bind time, so a later bind replaces them. The counts and the edit
 * button's visibility are set on every bind, while everything that reads the customer is skipped
 * when customer is null.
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
import com.ixsatra.app.ui.CustomerFormFragment;
import com.ixsatra.app.ui.LocationsMapFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.StringUtils;

import java.util.ArrayList;

public class CustomerOverviewCell extends Cell {

    /**
     * May be null; onCellBound then sets no name, phone, email, flag or click handlers.
     */
    public Customer customer;

    /**
     * Each count is shown as its plain decimal value, for example 12 becomes "12", with no padding
     * or label.
     */
    public int contactCount;

    public int locationCount;

    public int detailCount;

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_customer_overview;
    }


    public static class CustomerOverviewCellView extends CellView<CustomerOverviewCell> {

        private TextView nameText;
        private TextView phoneText;
        private TextView emailText;

        private TextView contactCountText;
        private TextView locationCountText;
        private TextView detailCountText;

        private View callButton;
        private View navigateButton;
        private View editButton;
        private ImageView flagIcon;
        private TextView flagText;

        public CustomerOverviewCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }


        @Override
        protected void onCreateViews() {
            nameText = (TextView) findView(R.id.view_customername);
            phoneText = (TextView) findView(R.id.view_customerphone);
            emailText = (TextView) findView(R.id.view_customeremail);

            contactCountText = (TextView) findView(R.id.view_customercontactcount);
            locationCountText = (TextView) findView(R.id.view_customerlocationcount);
            detailCountText = (TextView) findView(R.id.view_customerdetailcount);

            callButton = findView(R.id.btn_call);
            navigateButton = findView(R.id.btn_navitage);
            editButton = findView(R.id.btn_customeredit);
            flagIcon = (ImageView)findView(R.id.view_flag_icon);
            flagText = (TextView)findView(R.id.view_flag_text);
        }


        @Override
        protected void onCellBound() {
            // Appending "" turns the int into a String, because TextView.setText(int) would treat
            // the number as a string resource id.
            contactCountText.setText(cell.contactCount +"");
            locationCountText.setText(cell.locationCount +"");
            detailCountText.setText(cell.detailCount +"");
            // The edit button is hidden only when both the Customer UPDATE permission check fails
            // and FormHelper reports the model as not writable. If either check passes, the button
            // stays visible. Both checks run before the null check on customer.
            if(!Entities.getInstance().hasPermission("Customer", Entities.Permissions.UPDATE, true) && !FormHelper.isModelWritable(cell.customer))
                editButton.setVisibility(View.GONE);
            else
                editButton.setVisibility(View.VISIBLE);

            if (cell.customer != null) {
                nameText.setText(cell.customer.getName());
                phoneText.setText(cell.customer.getTelno());
                emailText.setText(cell.customer.getEmail());
                // The click sends mail to the address read now, not to whatever the customer holds
                // at click time.
                emailText.setOnClickListener(new EmailButtonHandler(cell.customer.getEmail()));

                attachIntentTo(editButton, new CustomerFormFragment.CustomerEdit(cell.customer));

                // Each bind installs new handler objects, so the last bind decides which phone and
                // locations a click uses.
                callButton.setOnClickListener(new CallButtonHandler(cell.customer.getTelno()));
                navigateButton.setOnClickListener(new NavigateButtonHandler(cell.customer.getLocations()));

                // The call handler is attached even when the number is blank, but the disabled
                // button does not deliver the click.
                callButton.setEnabled(!StringUtils.isBlank(cell.customer.getTelno()));
                
                // INVISIBLE rather than GONE keeps the flag's space in the layout, so the row does
                // not shift when the hold state changes.
                if (cell.customer.isOnHold()) {
                    flagIcon.setVisibility(View.VISIBLE);
                    flagText.setVisibility(View.VISIBLE);
                } else {
                    flagIcon.setVisibility(View.INVISIBLE);
                    flagText.setVisibility(View.INVISIBLE);
                }

            }
        }

        /**
         * Collects the uuid of every location in array order, for example two locations give a
         * list of two ids, and broadcasts a LocationsView titled with label_locations. A null
         * array makes the click do nothing, and an empty array still broadcasts with an empty id
         * list.
         */
        private class NavigateButtonHandler implements View.OnClickListener {

            private Location[] locations;

            public NavigateButtonHandler(Location[] locations) {
                this.locations = locations;
            }


            @Override
            public void onClick(View v) {
                if (locations != null) {

                    ArrayList<String> locationIds = new ArrayList<>();

                    for (Location location : locations) {
                        locationIds.add(location.getUuid());
                    }


                    new LocationsMapFragment.LocationsView(locationIds, getResources().getString(R.string.label_locations)).broadcast();
                }
            }
        }

        /**
         * Hands the email captured at bind time to ActivityHelper.sendEmail with the view's
         * context.
         */
        private class EmailButtonHandler implements View.OnClickListener {

            private String email;

            public EmailButtonHandler(String email) {
                this.email = email;
            }

            @Override
            public void onClick(View v) {
                ActivityHelper.sendEmail(getContext(), email);
            }
        }

        /**
         * Hands the phone captured at bind time to ActivityHelper.dialNumber, which only runs
         * while the call button is enabled.
         */
        private class CallButtonHandler implements View.OnClickListener {

            private String phone;

            public CallButtonHandler(String phone) {
                this.phone = phone;
            }


            @Override
            public void onClick(View v) {
                ActivityHelper.dialNumber(getContext(), phone);
            }
        }

    }
}
