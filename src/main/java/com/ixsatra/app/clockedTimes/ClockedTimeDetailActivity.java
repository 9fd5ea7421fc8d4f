package com.ixsatra.app.clockedTimes;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixsatra.app.R;

/**
 * An activity representing a single ClockedTime detail screen.
 */
public final class ClockedTimeDetailActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clockedtime_detail);
		// The toolbar must be installed as the support action bar first, or getSupportActionBar
		// would not return it.
		setSupportActionBar((Toolbar) findViewById(R.id.detail_toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}


		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// The record UUID is passed on under the same key the fragment reads. A missing intent
			// extra becomes a null argument.
			arguments.putString(ClockedTimeDetailFragment.Companion.getRecordUuidKey(),
					getIntent().getStringExtra(ClockedTimeDetailFragment.Companion.getRecordUuidKey()));
			ClockedTimeDetailFragment fragment = new ClockedTimeDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.clockedtime_detail_container, fragment)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {

			// This ID represents the Home or Up button; navigate up to the list.
			navigateUpTo(new Intent(this, ClockedTimeListActivity.class));
			return true;
		}
		// Any other menu item goes to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
