/*
 * Hosts the new-location form fragment and turns its outcome into an activity result. onCreate
 * reads the customer extra and adds a LocationNewFragment carrying that customer, but only on
 * first creation. When the fragment reports a save, the activity finishes with RESULT_OK. Cancel
 * and back both first ask the location store to delete the fragment's draft location; cancel then
 * finishes with RESULT_CANCELED.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.ui.foundation.FABaseActivity;

import com.ixsatra.app.R;

public class LocationNewActivity extends FABaseActivity implements LocationNewFragment.LocationNewListener {

	Customer customer;

	{
		// Runs on every construction, before onCreate, and discards the returned settings.
		FAApplication.getSettings();
	}

	@Override
	public void onBackPressed() {
		// Assumes the form is the first fragment in the manager, which holds while onCreate adds
		// only this one; any other fragment at index 0 would fail the cast.
		LocationNewFragment fragment = (LocationNewFragment) getSupportFragmentManager().getFragments().get(0);
		// Discards the draft location that the fragment created when its view was set up, before
		// the activity leaves.
		FaDataStores.getInstance().locationStore.deleteModel(fragment.location, false);
		super.onBackPressed();
		overridePendingTransition(2130772065, 2130772066);
	}

	@Override
	public void onCancel() {
		LocationNewFragment fragment = (LocationNewFragment) getSupportFragmentManager().getFragments().get(0);
		FaDataStores.getInstance().locationStore.deleteModel(fragment.location, false);
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_fragment);
		// Touches outside the window must not finish the activity, because that path would skip
		// the draft cleanup in onBackPressed and onCancel.
		setFinishOnTouchOutside(false);

		Intent data = getIntent();
		customer = data.getParcelableExtra("customer");

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.menu_new_mapping));
		}

		if (toolbar != null) {
			// The toolbar's up arrow goes through onBackPressed so that it gets the same draft
			// cleanup.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		// On recreation the fragment manager restores the existing fragment, so adding another
		// here would stack a second form.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment fragment = new LocationNewFragment();
			Bundle args = new Bundle();
			args.putParcelable("customer", customer);
			fragment.setArguments(args);
			ft.add(R.id.fragment_container, fragment);
			ft.commit();
		}
	}

	@Override
	public void onSave() {
		// The fragment has already saved the location before calling onSave, so only the result is
		// reported here.
		setResult(RESULT_OK);
		finish();
	}
}
