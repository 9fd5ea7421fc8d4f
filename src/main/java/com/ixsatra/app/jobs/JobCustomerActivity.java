/*
 * Opens the job's customer screen. onPostInit copies the job_uuid extra, when one is present, into
 * the arguments of a new JobCustomerFragment and adds that fragment to the drawer container. The
 * overrides select the alternate layout, no navigation drawer and job-activity behaviour.
 */
package com.ixsatra.app.jobs;

import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;

/**
 * The JobCustomerActivity class hosts the JobCustomerFragment, which shows the
 * customer, location and contact of the job.
 */
public final class JobCustomerActivity extends JobBaseActivity {

    @Override
    public void onPostInit()
    {
        final Bundle bundle = new Bundle();

        final Intent intent = getIntent();
        if (intent.getExtras() != null && intent.getExtras().containsKey("job_uuid")) {
            Bundle extras = getIntent().getExtras();
            bundle.putString("job_uuid", extras != null ? extras.getString("job_uuid") : null);
        }

        JobCustomerFragment fragment = new JobCustomerFragment();
        fragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.drawerFragmentContainer, fragment)
                .commit();
    }
    
    @Override
    public boolean useAlternateLayout()
    {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super, so closing this screen slides it out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    public boolean isJobActivity() {
        return true;
    }
}
