/*
 * Hosts a customer's details screen. It reads the customer from the launching intent, shows its
 * name in the toolbar, and on first creation adds CustomerDetailsActivityFragment with the same
 * customer as its argument. A sync menu action starts a sync. After a successful sync or a model
 * clear, the customer is reloaded by uuid so the title follows stored data. Model clear and reload
 * events also set result codes for the caller, and a reload finishes the screen.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.listeners.OnModelChangeListener;
import com.ixsatra.app.ui.foundation.FACustomerBaseActivity;
import com.ixsatra.app.utils.SyncUtils;

import com.ixsatra.app.R;

public class CustomerDetailsActivity extends FACustomerBaseActivity implements OnModelChangeListener {

    @Override
    public void onModelChanged(String modelName) {
        // Do nothing
    }

    @Override
    protected void onSyncSuccess() {
        // Reloads the customer by uuid so the title shows the name stored by the sync.
        customer = dataStores.customerStore.get(customer.getUuid());
        getSupportActionBar().setTitle(customer.getName());
    }

    @Override
    public void onModelCleared() {
        if (customer != null) {
            // Runs only with a customer: the reloaded name replaces the title and result code 95
            // is set without closing the screen.
            customer = FaDataStores.getInstance().customerStore.get(customer.getUuid());
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if ( actionBar != null ) {
                getSupportActionBar().setTitle(customer.getName());
            }
            setResult(95);
        }
    }

    @Override
    public void onModelReloaded() {
        // The result is set before finish so the caller receives code 96.
        setResult(96);
        finish();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, so the given animation resources apply to this
        // exit.
        overridePendingTransition( 2130772065, 2130772066);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_details);

        // Get the intent that started this activity and extract the customer
        Intent intent = getIntent();
        // Expects a customer parcelable under the customer extra; both the title and the fragment
        // argument use it.
        customer = intent.getExtras().getParcelable("customer");

        // Build your views
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the 'up' button if there is an action bar
        androidx.appcompat.app.ActionBar mab = getSupportActionBar();
        if (mab != null) {
            mab.setDisplayHomeAsUpEnabled(true);
        }

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            getSupportActionBar().setTitle(customer.getName());

            getSupportActionBar().setSubtitle(getString(R.string.customer_subtitle));
        }

        if (toolbar != null) {
            // The toolbar's up arrow goes through onBackPressed, so it gets the same exit
            // animation as the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        if (savedInstanceState == null) {
            // If we're being restored from a previous state the fragment
            // already exists, and adding it again would overlap fragments.
            // Create a new Fragment to be placed in the activity layout

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment detailFragment = new CustomerDetailsActivityFragment();
            Bundle b = new Bundle();
            // The fragment receives the same customer under its customer argument.
            b.putParcelable("customer", customer);
            detailFragment.setArguments(b);

            ft.add(R.id.fragment_container, detailFragment);
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_customer_details, menu);

        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only action_sync is handled here; every item, this one included, is still passed to
            // the superclass, whose result is returned.
            case R.id.action_sync:
                SyncUtils.checkAndStartSync(this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
