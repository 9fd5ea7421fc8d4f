/*
 * Shows a customer in a two-pane layout. The left pane is the customer overview, and the right
 * pane shows one section chosen from the launching intent. Section view messages replace the right
 * fragment with a new details, locations, contacts or assets fragment, while a single-asset view
 * opens CustomerAssetsActivity. After a successful child activity result the customer is reloaded
 * from the store, and the screen closes if it no longer exists.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FADualPaneActivity;

import java.util.ArrayList;
import java.util.List;

public class CustomerActivity extends FADualPaneActivity {
    private Customer customer;

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        // Customer
        {
            // Each receiver builds a fresh fragment and passes the message to setRightFragment, so
            // only the right pane changes.
            registerReceiver(CustomerDetailsFragment.CustomerDetailsView.class,
                    new FAReceiver<CustomerDetailsFragment.CustomerDetailsView>() {
                        @Override
                        public void deliver(CustomerDetailsFragment.CustomerDetailsView msg) {
                            CustomerDetailsFragment frag = new CustomerDetailsFragment();
                            setRightFragment(frag, msg);
                        }
                    });
            registerReceiver(CustomerLocationsFragment.CustomerLocationsView.class,
                    new FAReceiver<CustomerLocationsFragment.CustomerLocationsView>() {
                        @Override
                        public void deliver(CustomerLocationsFragment.CustomerLocationsView msg) {
                            CustomerLocationsFragment frag = new CustomerLocationsFragment();
                            setRightFragment(frag, msg);
                        }
                    });
            registerReceiver(CustomerContactsFragment.CustomerContactsView.class,
                    new FAReceiver<CustomerContactsFragment.CustomerContactsView>() {
                        @Override
                        public void deliver(CustomerContactsFragment.CustomerContactsView msg) {
                            CustomerContactsFragment frag = new CustomerContactsFragment();
                            setRightFragment(frag, msg);
                        }
                    });
            registerReceiver(CustomerAssetsFragment.CustomerAssetsView.class,
                    new FAReceiver<CustomerAssetsFragment.CustomerAssetsView>() {
                        @Override
                        public void deliver(CustomerAssetsFragment.CustomerAssetsView msg) {
                            CustomerAssetsFragment frag = new CustomerAssetsFragment();
                            setRightFragment(frag, msg);
                        }
                    });
        }
        // Asset
        {
            // An asset view starts a separate activity instead of swapping a pane.
            registerReceiver(AssetFragment.CustomerAssetView.class,
                    new FAReceiver.ActivitySpawner<AssetFragment.CustomerAssetView>(this, CustomerAssetsActivity.class));
        }
    }

    @Override
    protected void initActivityState(Bundle savedState) {
        // Read from the saved state under "customer", the same key CustomerView puts the customer
        // under.
        customer = savedState.getParcelable("customer");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results go straight to the base class without reloading.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (customer != null) {
            // Reloads by uuid so that changes stored by the child activity are picked up. A null
            // result finishes the activity without passing the result on.
            customer = dataStores.customerStore.get(customer.getUuid());
            if (customer == null) {
                finish();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected List<Fragment> createFragments() {
        List<Fragment> fraglist = new ArrayList<>();

        // Add overview fragment
        {
            Fragment overviewFrag = new CustomerOverviewFragment();
            // Both fragments receive the same launching extras.
            overviewFrag.setArguments(getIntent().getExtras());
            fraglist.add(overviewFrag);
        }

        // Add fragment based on nav selection
        {
            // The "customer_cell" extra holds an OverviewSection ordinal. Without it NONE is used,
            // which reaches default and so opens the details fragment.
            int navint = getIntent().getIntExtra("customer_cell",
                    CustomerOverviewFragment.OverviewSection.NONE.ordinal());
            switch (CustomerOverviewFragment.OverviewSection.values()[navint]) {
                // default shares the DETAILS branch, so any section without its own case shows the
                // details fragment.
                default:
                case DETAILS: {
                    CustomerDetailsFragment frag = new CustomerDetailsFragment();
                    frag.setArguments(getIntent().getExtras());
                    fraglist.add(frag);
                    break;
                }
                case LOCATIONS: {
                    CustomerLocationsFragment frag = new CustomerLocationsFragment();
                    frag.setArguments(getIntent().getExtras());
                    fraglist.add(frag);
                    break;
                }
                case CONTACTS: {
                    CustomerContactsFragment frag = new CustomerContactsFragment();
                    frag.setArguments(getIntent().getExtras());
                    fraglist.add(frag);
                    break;
                }
                case ASSETS: {
                    CustomerAssetsFragment frag = new CustomerAssetsFragment();
                    frag.setArguments(getIntent().getExtras());
                    fraglist.add(frag);
                    break;
                }
            }
        }

        return fraglist;
    }

    public static class CustomerView extends FAINTENT {
        public CustomerView(Customer customer) {
            putExtra("customer", customer);
        }

        public CustomerView() {
            super();
        }
    }
}
