/*
 * Hosts LocationsFragment in single-pane mode and passes the launch intent on to it. As soon as a
 * LocationPicked event arrives, it finishes with RESULT_OK and returns that event intent, which
 * carries the picked location, as the result data.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class LocationsActivity extends FASinglePaneActivity {

	@Override
	protected void registerEventReceivers() {
		super.registerEventReceivers();
		registerReceiver(LocationsFragment.LocationPicked.class, new FAReceiver<LocationsFragment.LocationPicked>() {

			@Override
			public void deliver(LocationsFragment.LocationPicked data) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * There is no activity-level state to restore.
	 */
	@Override
	protected void initActivityState(Bundle savedInstanceState) {

	}

	@Override
	protected void createInitialFragment() {
		showFragment(new LocationsFragment(), getIntent());
	}
}
