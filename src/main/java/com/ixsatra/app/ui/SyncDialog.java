/*
 * Hosts SyncFragment full-screen with the action bar hidden. It starts the sync service once the
 * fragment signals it is ready, using the Intent stored under "syncIntent" in the "sync_bundle" of
 * the activity arguments. The Back key and the search key are swallowed, so the dialog closes only
 * through finish() calls such as the fragment's Done button or a missing bundle.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class SyncDialog extends FASinglePaneActivity {

	@Override
	protected void registerEventReceivers() {
		super.registerEventReceivers();

		registerReceiver(SyncFragment.SyncServiceStart.class, new FAReceiver<SyncFragment.SyncServiceStart>() {
			@Override
			public void deliver(SyncFragment.SyncServiceStart event) {
				Bundle args = getActivityArgs();
				Bundle syncBundle = args.getParcelable("sync_bundle");

				if (syncBundle != null) {
					Intent syncIntent = syncBundle.getParcelable("syncIntent");

					startService(syncIntent);
				} else {
					// Without a sync bundle there is nothing to start, so the dialog closes at
					// once.
					finish();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();
	}

	@Override
	protected boolean hidesToolbarShadow() {
		return true;
	}

	@Override
	protected void initActivityState(Bundle savedState) {
	}

	@Override
	protected void createInitialFragment() {
		showFragment(new SyncFragment(), getIntent());
	}

	/**
	 * The empty body keeps Back from leaving the dialog while a sync runs.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning true marks the search key handled, so the superclass never sees it.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected boolean usesDetailLayout() {
		return isUseTwoPane();
	}

	@Override
	protected boolean isPersistent() {
		return true;
	}
}
