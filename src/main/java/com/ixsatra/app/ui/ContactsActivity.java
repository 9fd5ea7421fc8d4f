package com.ixsatra.app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

/**
 * Single-pane host for ContactsFragment in its picker modes. The picked contact's ContactPicked
 * intent becomes the result.
 */
public class ContactsActivity extends FASinglePaneActivity {

	@Override
	protected void registerEventReceivers() {
		super.registerEventReceivers();
		registerReceiver(ContactsFragment.ContactPicked.class, new FAReceiver<ContactsFragment.ContactPicked>() {

			@Override
			public void deliver(ContactsFragment.ContactPicked data) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected void initActivityState(Bundle savedInstanceState) {

	}

	@Override
	protected void createInitialFragment() {
		// The launch intent's extras (customer, allowSkip, mode) are the fragment's arguments.
		showFragment(new ContactsFragment(), getIntent());
	}
}
