/*
 * Hosts LocationEditFragment for one location and turns the fragment's callbacks into activity
 * results. The location comes from a "location" parcelable extra or, failing that, from a store
 * lookup by the "model_uuid" extra; with neither, the activity closes at once. Cancel returns
 * RESULT_CANCELED, save returns RESULT_OK and delete returns 96, which LocationDetailFragment
 * checks for.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.ui.foundation.FABaseActivity;
import com.ixsatra.app.utils.StringUtils;

import com.ixsatra.app.R;

/**
 * Activity hosting the location edit form
 */
public class LocationEditActivity extends FABaseActivity implements
        LocationEditFragment.LocationEditListener {

    /**
     * Callback on back button click
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling and replaces its exit animation with the two given
        // resource ids.
        overridePendingTransition(2130772065, 2130772066);
    }

    /**
     * Callback fired on Cancel button press
     */
    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Called when the activity is being started
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // The fragment is created only on first launch; after recreation the fragment manager
        // restores it, and adding another would put a second one in the container.
        if (savedInstanceState == null) {
            Location location;
            Bundle args = new Bundle();

            location = getIntent().getParcelableExtra("location");
            if (location == null) {
                String locationUuid = getIntent().getStringExtra("model_uuid");
                // A blank uuid skips the lookup and leaves location null.
                if (StringUtils.isNotBlank(locationUuid)) {
                    location = FaDataStores.getInstance().locationStore.get(
                            locationUuid);
                }
            }

            // Without a location there is nothing to edit, so the activity ends before any
            // fragment is added.
            if (location == null) {
                finish();
                return;
            }

            if (actionBar != null) {
                actionBar.setTitle(location.getCustomer().getName());
            }
            args.putParcelable("location", location);

            Fragment fragment = new LocationEditFragment();
            fragment.setArguments(args);

            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();

            ft.add(R.id.fragment_container, fragment);
            ft.commit();

        } else if (actionBar != null) {
            // After recreation the title is rebuilt from the restored fragment's arguments, which
            // still hold the location it was given.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null && fragment.getArguments() != null) {
                Location location = fragment.getArguments().getParcelable("location");
                if (location != null) {
                    actionBar.setTitle(location.getCustomer().getName());
                }
            }
        }

    }

    /**
     * Callback when the location changes has been saved
     */
    @Override
    public void onSaved() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Callback when the location has been deleted.
     */
    @Override
    public void onDeleted() {
        // 96 is the result LocationDetailFragment treats as a deletion, so it closes as well.
        setResult(96);
        finish();
    }
}
