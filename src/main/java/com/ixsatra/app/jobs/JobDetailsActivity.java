package com.ixsatra.app.jobs;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Model;

public final class JobDetailsActivity extends JobBaseActivity {

    @Override
    public void onPostInit()
    {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        JobDetailsFragment fragment = new JobDetailsFragment();

        Bundle args = new Bundle();
        Model model = getCurrentJob();
        // Only a dirty job passes its uuid as historical_job_uuid. A clean job sends no job
        // argument at all.
        if (model != null && model.isDirty() ) {
            model = getCurrentJob();
            String uuid = (model != null) ? model.getUuid() : null;
            args.putString("historical_job_uuid", uuid);
        }

        Model customerModel = getCustomer();
        // The customer uuid is sent only when a customer model is present.
        if (customerModel != null)
        {
            args.putString("customer_uuid", customerModel.getUuid());
        }

        fragment.setArguments(args);

        ft.add(R.id.drawerFragmentContainer, fragment);
        ft.commit();
    }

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
}
