/*
 * Hosts the customer list and the customer overview as the two panes of a dual-pane screen, both
 * built from this activity's intent extras. It also listens for the section view events and opens
 * the matching screen: customer details, locations, contacts or assets. When the details screen
 * ends with result code 96, this activity passes that code on and finishes too.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.ui.foundation.FADualPaneActivity;
import com.ixsatra.app.utils.Entities;

import java.util.ArrayList;
import java.util.List;

public class CustomersActivity extends FADualPaneActivity {

    // Receivers
    private FAReceiver<CustomerDetailsFragment.CustomerDetailsView> detailsReceiver =
            new FAReceiver<CustomerDetailsFragment.CustomerDetailsView>() {
                @Override
                public void deliver(CustomerDetailsFragment.CustomerDetailsView data) {
                    Intent intent = new Intent(CustomersActivity.this, CustomerDetailsActivity.class);
                    intent.putExtra("customer", data.getCustomer());
                    startActivityForResult(intent, 87);
                    overridePendingTransition(2130772063, 2130772064);
                }
            };

    private FAReceiver<CustomerLocationsFragment.CustomerLocationsView> locationsReceiver =
            new FAReceiver<CustomerLocationsFragment.CustomerLocationsView>() {
                @Override
                public void deliver(CustomerLocationsFragment.CustomerLocationsView data) {
                    openLocations(CustomersActivity.this, data.getCustomer());
                }
            };

    /** Opens the customer's locations from the activity (request 92); the new-job wizard opens them the same way. */
    static void openLocations(Activity from, Customer customer) {
        // Without the list permission for locations, only a toast is shown and nothing is started.
        if (Entities.getInstance().hasPermission("Location", Entities.Permissions.LIST, true)) {
            Intent intent = new Intent(from, LocationListActivity.class);
            intent.putExtra("customer", customer);
            from.startActivityForResult(intent, 92);
            from.overridePendingTransition(2130772063, 2130772064);
        } else {
            Toast.makeText(from, R.string.customers_no_location, Toast.LENGTH_SHORT).show();
        }
    }

    private FAReceiver<CustomerContactsFragment.CustomerContactsView> contactsReceiver =
            new FAReceiver<CustomerContactsFragment.CustomerContactsView>() {
                @Override
                public void deliver(CustomerContactsFragment.CustomerContactsView data) {
                    // The contacts list is opened by the customer's uuid, and not for a result.
                    Intent intent = IntentGeneratorKt.contactListIntent(CustomersActivity.this, null, data.getCustomer().getUuid());
                    startActivity(intent);
                    overridePendingTransition(2130772063, 2130772064);
                }
            };

    private FAReceiver<CustomerAssetsFragment.CustomerAssetsView> assetsReceiver =
            new FAReceiver<CustomerAssetsFragment.CustomerAssetsView>() {
                @Override
                public void deliver(CustomerAssetsFragment.CustomerAssetsView data) {
                    // The asset event starts its own screen, with CustomerActivity as the target
                    // class.
                    data.launch(CustomersActivity.this, CustomerActivity.class);
                }
            };


    @Override
    protected void initActivityState(Bundle savedInstanceState) {

    }

    @Override
    protected boolean showsSubtitle() {
        return false;
    }

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        // One receiver for each section event type.
        registerReceiver(CustomerDetailsFragment.CustomerDetailsView.class, detailsReceiver);
        registerReceiver(CustomerLocationsFragment.CustomerLocationsView.class, locationsReceiver);
        registerReceiver(CustomerContactsFragment.CustomerContactsView.class, contactsReceiver);
        registerReceiver(CustomerAssetsFragment.CustomerAssetsView.class, assetsReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request 87 other than 96 are dropped here and not passed to super.
        if (requestCode == 87) {
            if (resultCode == 96) {
                setResult(96);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<>();

        // Customers list fragment
        CustomersFragment customersFragment = new CustomersFragment();
        // Both fragments get the same extras, so a customer or customer_cell value passed to this
        // activity reaches the overview's initFromArguments.
        customersFragment.setArguments(getIntent().getExtras());
        fragments.add(customersFragment);

        // Customer details fragment
        CustomerOverviewFragment overviewFragment = new CustomerOverviewFragment();
        overviewFragment.setArguments(getIntent().getExtras());
        fragments.add(overviewFragment);

        return fragments;
    }
}
