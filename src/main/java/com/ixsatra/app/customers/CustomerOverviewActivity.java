package com.ixsatra.app.customers;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.assets.AssetListFragment;
import com.ixsatra.app.base.BaseActivityOld;
import com.ixsatra.app.base.ModelListFragment;
import com.ixsatra.app.contacts.ContactListFragment;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.listeners.ModelListFragmentListener;
import com.ixsatra.app.locations.LocationListFragment;
import com.ixsatra.app.ui.CustomerDetailsActivity;
import com.ixsatra.app.ui.CustomerDetailsActivityFragment;

/**
 * Shows a customer's overview. In the detail pane layout, details, locations, contacts and assets
 * replace each other in the second container; otherwise each opens its own activity.
 */
public final class CustomerOverviewActivity extends BaseActivityOld
        implements CustomerOverviewFragment.CustomerOverviewListener, ModelListFragmentListener {

    public static final String EXTRA_CUSTOMER_UUID = "customer_uuid";

    private final int requestLocation = 1;
    private final int requestContact = 2;
    private final int requestAsset = 3;

    private Customer customer;

    /**
     * Reads the intent extra first, and saved state only when the intent has no UUID. A customer
     * already loaded is fetched again by UUID so later edits show. A null argument consults the
     * intent only.
     */
    private void restoreCustomer(Bundle savedState) {
        // attempt to determine the customer from the incoming intent.
        if (customer == null) {
            Intent intent = getIntent();
            String customerUuid = intent.getStringExtra(EXTRA_CUSTOMER_UUID);
            if (customerUuid != null) {
                customer = FaDataStores.getInstance().customerStore.get(customerUuid);
            } else if (savedState != null) {
                customerUuid = savedState.getString(EXTRA_CUSTOMER_UUID);
                if (customerUuid != null) {
                    customer = FaDataStores.getInstance().customerStore.get(customerUuid);
                }
            }
        } else {
            customer = FaDataStores.getInstance().customerStore.get(customer.getUuid());
        }
    }

    @Override
    public String getTitleText() {
        // Reloads the customer on every title request, so the title reflects edits returned with
        // result 95.
        restoreCustomer(null);
        return (customer != null) ? customer.getName() : null;
    }

    @Override
    public String getSubtitleText() {
        return null;
    }

    @Override
    public void refreshData() {
        // no-op.
    }

    @Override
    public void onPostInit() {
        CustomerOverviewFragment overviewFragment = new CustomerOverviewFragment();
        overviewFragment.setListener(this);
        restoreCustomer(null);
        // Without a customer, the fragment gets no arguments at all.
        if (customer != null) {
            Bundle args = new Bundle();
            args.putString(EXTRA_CUSTOMER_UUID, (customer != null) ? customer.getUuid() : null);
            overviewFragment.setArguments(args);
        }
        // Uses replace, not add, so a repeated onPostInit swaps the fragment instead of stacking a
        // copy.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentCustomer, overviewFragment).commit();
        // On the detail pane layout, details are shown by default.
        if (isDetailPane()) {
            onDetailsClicked();
        }
    }

    /**
     * Show the locations associated with the customer.
     */
    @Override
    public void onLocationsClicked() {
        if (isDetailPane()) {
            LocationListFragment locationFragment = new LocationListFragment();
            locationFragment.setArguments(new Bundle());
            if (customer != null) {
                Bundle args = locationFragment.getArguments();
                if (args != null) {
                    args.putString(LocationListFragment.ARG_CUSTOMER_UUID, (customer != null) ? customer.getUuid() : null);
                }
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentCustomerDetail, locationFragment).commit();
        } else {
            // Replaces the activity's own intent, so getIntent returns this one from now on.
            setIntent(IntentGeneratorKt.locationListIntent(this, null, (customer != null) ? customer.getUuid() : null));
            // Request code 92 matches no branch in onActivityResult, so its result goes to the
            // superclass.
            startActivityForResult(getIntent(), 92);
            overridePendingTransition(R.anim.activity_slide_left_to_right, R.anim.activity_slide_left_to_right_2);
        }
    }

    /**
     * Respond to the user selecting an item from a list.
     */
    @Override
    public void onModelSelected(final String modelType, final String modelUuid) {
        // Selections open an activity only in the detail pane layout. An unknown modelType is
        // ignored.
        if (isDetailPane()) {
            switch (modelType) {
                case "location":
                    startActivityForResult(IntentGeneratorKt.locationListIntent(this, modelUuid, (customer != null) ? customer.getUuid() : null), requestLocation);
                    overridePendingTransition(R.anim.activity_slide_left_to_right, R.anim.activity_slide_left_to_right_2);
                    break;
                case "contact":
                    startActivityForResult(IntentGeneratorKt.contactListIntent(this, modelUuid, (customer != null) ? customer.getUuid() : null), requestContact);
                    overridePendingTransition(R.anim.activity_slide_left_to_right, R.anim.activity_slide_left_to_right_2);
                    break;
                case "asset":
                    startActivityForResult(IntentGeneratorKt.assetListIntent(this,
                            modelUuid, (customer != null) ? customer.getUuid() : null, false),
                            requestAsset);
                    overridePendingTransition(R.anim.activity_slide_left_to_right, R.anim.activity_slide_left_to_right_2);
                    break;
            }
        }
    }

    /**
     * Show the customer details.
     */
    @Override
    public void onDetailsClicked() {
        if (isDetailPane()) {
            CustomerDetailsActivityFragment detailFragment = new CustomerDetailsActivityFragment();
            Bundle args = new Bundle();
            // Passed as a Parcelable, so the receiver gets the customer object itself, not a UUID.
            // It may be null if none was loaded.
            args.putParcelable("customer", customer);
            detailFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentCustomerDetail, detailFragment).commit();
        } else {
            setIntent(new Intent(this, CustomerDetailsActivity.class));
            getIntent().putExtra("customer", customer);
            startActivityForResult(getIntent(), 98);
            overridePendingTransition(R.anim.activity_slide_left_to_right, R.anim.activity_slide_left_to_right_2);
        }
    }

    @Override
    public void onContactsClicked() {
        if (isDetailPane()) {
            ContactListFragment contactListFragment = new ContactListFragment();
            Bundle args = new Bundle();
            args.putString(ContactListFragment.ARG_CUSTOMER_UUID, (customer != null) ? customer.getUuid() : null);
            contactListFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentCustomerDetail, contactListFragment).commit();
        } else {
            setIntent(IntentGeneratorKt.contactListIntent(this, null, (customer != null) ? customer.getUuid() : null));
            startActivityForResult(getIntent(), requestContact);
            overridePendingTransition(R.anim.activity_slide_left_to_right, R.anim.activity_slide_left_to_right_2);
        }
    }

    @Override
    public void onAssetsClicked() {
        if (isDetailPane()) {
            AssetListFragment assetListFragment = new AssetListFragment();
            Bundle args = new Bundle();
            if (customer != null) {
                // Assets take EXTRA_CUSTOMER_UUID as their key, unlike locations and contacts,
                // which use their fragment's own constant.
                args.putString(EXTRA_CUSTOMER_UUID, (customer != null) ? customer.getUuid() : null);
            }
            assetListFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentCustomerDetail, assetListFragment).commit();
        } else {
            setIntent(IntentGeneratorKt.assetListIntent(this, null, (customer != null) ? customer.getUuid() : null, false));
            startActivityForResult(getIntent(), requestAsset);
            overridePendingTransition(R.anim.activity_slide_left_to_right, R.anim.activity_slide_left_to_right_2);
        }
    }

    /**
     * For requests 1 to 3, the visible list reloads with its current search. For 87 or 98, result
     * 95 refreshes titles and is passed on, and 96 is passed on and closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestLocation || requestCode == requestContact || requestCode == requestAsset) {
            Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentCustomerDetail);
            if (detailFragment != null && detailFragment instanceof ModelListFragment) {
                ((ModelListFragment) detailFragment).restartLoader(((ModelListFragment) detailFragment).getSearchQuery());
            }
        } else if (requestCode == 87 || requestCode == 98) {
            switch (resultCode) {
                case 95:
                    updateActionBarTitles();
                    setResult(95);
                    break;
                case 96:
                    setResult(96);
                    finish();
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate, so the customer is already set for any callbacks made from
        // it.
        restoreCustomer(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        restoreCustomer(savedInstanceState);
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so restoreCustomer can find the customer when the intent lacks the extra.
        if (customer != null) {
            outState.putString(EXTRA_CUSTOMER_UUID, (customer != null) ? customer.getUuid() : null);
        }
    }

}
