/*
 * Hosts CustomerNewFragment to create a customer or, when a "customer" extra is given, to show an
 * existing one. onCreate sets the toolbar title and adds the fragment only on a fresh start, so
 * recreation keeps the restored fragment. The fragment reports back through CustomerNewListener. A
 * saved customer returns RESULT_OK with the customer and its UUID, while a null customer or
 * onCancel returns RESULT_CANCELED. Leaving with back clears the contact store's editing flag for
 * the fragment's key.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.ui.foundation.FACustomerBaseActivity;

import com.ixsatra.app.R;

public class CustomerNewActivity extends FACustomerBaseActivity implements CustomerNewFragment.CustomerNewListener {
    @Override
    protected void onSyncSuccess() {
        // Reloads the customer after a sync so the title shows the stored name; a customer must
        // already be set.
        customer = dataStores.customerStore.get(customer.getUuid());
        this.getSupportActionBar().setTitle(customer.getName());
    }

    @Override
    public void onCustomerSaved(Customer customer) {
        Intent returnIntent = new Intent();
        // A null customer is treated like a cancel, so callers receive extras only with RESULT_OK.
        if (customer != null) {
            returnIntent.putExtra("customer", customer);
            returnIntent.putExtra("model_uuid", customer.getUuid());
            setResult(RESULT_OK, returnIntent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The fragment is found by the tag it was added under in onCreate; if it is absent, no
        // editing flag is cleared.
        CustomerNewFragment customerNewFragment = (CustomerNewFragment)
                getSupportFragmentManager().findFragmentByTag(CustomerNewFragment.TAG);
        if (customerNewFragment != null) {
            FaDataStores.getInstance().contactStore.setEditing(
                    customerNewFragment.getCustomerKey(), false);
        }
        overridePendingTransition(2130772065, 2130772066);
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        // Touches outside the window don't close the activity.
        setFinishOnTouchOutside(false);

        customer = getIntent().getParcelableExtra("customer");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // An existing customer shows its name with a subtitle; otherwise the new-customer
            // title is used.
            if (this.customer != null) {
                ab.setTitle(customer.getName());
                ab.setSubtitle(getString(R.string.customer_subtitle));
            } else {
                ab.setTitle(getString(R.string.customer_new_title));
            }
        }

        if(toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toolbar navigation goes through onBackPressed, so it also clears the editing
                    // flag.
                    CustomerNewActivity.this.onBackPressed();
                }
            });
        }

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on the first start.
        if ( savedInstanceState == null ) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            // If we come from clicking existing customer, pass customer argument
            // to the fragment.
            Fragment fragment = new CustomerNewFragment();
            // The customer may be null here, in which case the fragment receives a null "customer"
            // argument.
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putParcelable("customer", customer);
            fragment.setArguments(fragmentArgs);
            ft.add(
                    R.id.fragment_container,
                    fragment,
                    CustomerNewFragment.TAG
            );
            ft.commit();
        }
    }
}
