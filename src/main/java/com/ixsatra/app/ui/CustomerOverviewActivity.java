/*
 * Shows a single customer's overview in a one-fragment layout, with the customer taken from the
 * launching intent's extras. The toolbar shows the customer's name and a fixed subtitle, the
 * refresh action starts a sync, and a successful sync reloads the customer from the store to
 * update the title.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.ui.foundation.FACustomerBaseActivity;
import com.ixsatra.app.utils.SyncUtils;

import com.ixsatra.app.R;

public class CustomerOverviewActivity extends FACustomerBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        Bundle bundle = this.getIntent().getExtras();
        // Without extras there is no customer to show, so the activity closes at once.
        if (bundle == null) {
            finish();
            return;
        }

        customer = bundle.getParcelable("customer");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(customer.getName());
            actionBar.setSubtitle(getString(R.string.customer_subtitle));

        }

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            Fragment fragment = new com.ixsatra.app.customers.CustomerOverviewFragment();
            Bundle args = new Bundle();
            // The fragment gets the same parcelled customer under the same key.
            args.putParcelable("customer", customer);
            fragment.setArguments(args);
            transaction.add(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_customer_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            SyncUtils.checkAndStartSync(this);
        }

        // The refresh action only starts a sync; the super result is returned for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSyncSuccess() {
        // Ensure customer is up to date
        customer = dataStores.customerStore.get(customer.getUuid());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(customer.getName());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so it applies to the finish that the back press triggers.
        overridePendingTransition(2130772065, 2130772066);
    }
}
