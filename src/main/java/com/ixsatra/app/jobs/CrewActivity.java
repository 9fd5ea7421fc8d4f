/*
 * Hosts a CrewFragment for the current job, using the alternate layout, with no navigation drawer,
 * and reporting itself as a job activity.
 */
package com.ixsatra.app.jobs;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Model;

public final class CrewActivity extends JobBaseActivity {
    @Override
    public boolean useAlternateLayout() {
        return true;
    }

    @Override
    public boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    public boolean isJobActivity() {
        return true;
    }

    @Override
    public void onPostInit() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new CrewFragment();
        Bundle args = new Bundle();
        Model currentJob = getCurrentJob();
        // The fragment gets the "job_uuid" argument only for a job that is already persisted; for
        // a job that is not yet saved the arguments stay empty.
        if (currentJob != null && currentJob.isPersisted()) {
            Model job = getCurrentJob();
            args.putString("job_uuid", job != null ? job.getUuid() : null);
        }
        fragment.setArguments(args);
        ft.add(R.id.container, fragment);
        ft.commit();
    }
}
