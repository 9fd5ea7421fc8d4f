/*
 * Single-pane host that shows a new ContactFragment, hands it this activity's intent, and restores
 * no state of its own.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class ContactActivity extends FASinglePaneActivity {
    @Override
    protected void initActivityState(Bundle savedInstanceState) {
    }

    @Override
    protected void createInitialFragment() {
        ContactFragment fragment = new ContactFragment();
        showFragment(fragment, getIntent());
    }
}
