package com.ixsatra.app.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.ui.foundation.FACustomerBaseActivity;
import com.ixsatra.app.utils.SyncUtils;

/**
 * Shows one location's details in a fragment, titled with the customer's name and the location's
 * name.
 */
public class LocationDetailActivity extends FACustomerBaseActivity {
    @Override
    protected void onSyncSuccess() {
        ActionBar actionBar = getSupportActionBar();

        // Reload the customer from the store
        Customer reloaded = dataStores.customerStore.get(customer.getUuid());
        // The customer and the title are updated only when the reload finds the customer.
        if (reloaded != null) {
            customer = reloaded;
            actionBar.setTitle(reloaded.getName());
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so the hold and fade-out animation is used for the closing
        // transition.
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_detail_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.AAToolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // The "location" extra goes to the fragment. The customer name is used only for the
        // title.
        Location location = getIntent().getParcelableExtra("location");
        String customerName = getIntent().getStringExtra("customer_name");

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape); the fragment manager then
        // restores the detail fragment.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putParcelable("location", location);
            LocationDetailFragment fragment = new LocationDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.location_details_frame, fragment)
                    .commit();
        }

        // Show the Up button in the action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(customerName);
            // The "location" extra must be present here, since its name is read whenever an
            // action bar exists.
            actionBar.setSubtitle(location.getName());
        }

        if (toolbar != null) {
            // Toolbar navigation reuses onBackPressed so the same exit animation applies.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_customer, menu);
        // Items are hidden by position, so reordering menu_customer changes which ones stay
        // visible.
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(false);
        menu.getItem(2).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) { //Sync Button
            SyncUtils.checkAndStartSync(this);
        }
        return super.onOptionsItemSelected(item);
    }
}
