/*
 * Wizard that shows JobSelectFragment and waits for a JobSelected event from its registered
 * receiver. The event comes back to the caller as an OK result, and the activity then finishes.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class JobSelectWizardActivity extends FASinglePaneActivity {
    private FAReceiver<JobsFragment.JobSelected> jobSelectedReceiver = new FAReceiver<JobsFragment.JobSelected>() {
        @Override
        public void deliver(final JobsFragment.JobSelected event) {
            onJobSelected(event);
        }
    };

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(JobsFragment.JobSelected.class, jobSelectedReceiver);
    }

    @Override
    protected void initActivityState(Bundle savedInstanceState) {
    }

    @Override
    protected void createInitialFragment() {
        final Fragment fragment = new JobSelectFragment();
        showFragment(fragment, getIntent());
    }

    @Override
    protected boolean usesDetailLayout() {
        return isSingleScreen();
    }

    protected void onJobSelected(final JobsFragment.JobSelected event) {
        // The event is passed as the result data, so JobSelected must be an Intent.
        setResult(RESULT_OK, event);
        finish();
    }
}
