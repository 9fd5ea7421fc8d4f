/*
 * Hosts EditLongTextFragment on its own screen and returns the edited text to the caller as the
 * activity result. Each TextChanged event becomes the result intent, with the caller's
 * input_unique_id copied from the arguments; if none arrived, going back still returns RESULT_OK
 * with an empty intent.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;
import com.ixsatra.app.utils.TextChangeWatcher;

public class EditLongTextActivity extends FASinglePaneActivity {

	private boolean resultSet = false;

    /*
     * base
     */

	private void returnText(TextChangeWatcher.TextChanged textChanged) {

		// The event is itself an Intent, so it serves directly as result data; a later change
		// replaces the earlier result.
		Intent data = textChanged;
		data.putExtra("input_unique_id", this.getActivityArgs().getString("input_unique_id"));
		this.setResult(RESULT_OK, data);
		this.resultSet = true;
	}

	@Override
	protected void registerEventReceivers() {

		super.registerEventReceivers();

		this.registerReceiver(TextChangeWatcher.TextChanged.class, it -> this.returnText(it));
	}

	@Override
	protected boolean isSyncDisabledByDefault() {

		return true;
	}

	@Override
	protected void initActivityState(Bundle savedInstanceState) {

	}

	@Override
	protected int scaleWidth(int width) {

		// For example width 1000 with a percent resource of 80 gives 80000 / 100F = 800.
		return (int) (width * this.getResources().getInteger(R.integer.edit_long_text_width_percent) / 100F);
	}

	@Override
	protected boolean usesDetailLayout() {

		return isUseTwoPane();
	}

	@Override
	public void onBackPressed() {

		// Backing out without an edit still reports RESULT_OK, just without text extras.
		if (!this.resultSet) {
			this.setResult(RESULT_OK, new Intent());
		}

		super.onBackPressed();
	}

	@Override
	protected void createInitialFragment() {

		this.showFragment(new EditLongTextFragment(), this.getIntent());
	}
}
