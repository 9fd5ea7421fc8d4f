/*
 * Hosts JobDetailsFragment in the drawer container and carries out the actions its bottom sheet
 * reports. Job actions go to JobActions together with the current job, the current user's crew
 * member on that job and the hosted fragment as UI provider. Clock actions go to the time-entry
 * store.
 */
package com.ixsatra.app.jobs;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.content.Intent;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.ui.IUIInteractionProvider;
import com.ixsatra.app.ui.JobActivity;
import com.ixsatra.app.ui.JobOverviewFragment.CellSelection;
import com.ixsatra.app.ui.ModalBottomSheet;
import com.ixsatra.app.utils.CrewMember;

/**
 * Its details fragment hands the answers of its job prompts here: completing the job after the
 * pre-work signature (onViewJob) and opening the job's tasks after the post-work one (onOpenJob).
 */
public final class JobDetailsActivity extends JobBaseActivity implements ModalBottomSheet.IModalBottomSheetListener {

    @Override
    public void onPostInit()
    {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        JobDetailsFragment fragment = new JobDetailsFragment();

        Bundle args = new Bundle();
        Model model = getCurrentJob();
        // historical_job_uuid is passed only when the current job has unsaved changes, while
        // customer_uuid is passed whenever a customer is known.
        if (model != null && model.isDirty() ) {
            model = getCurrentJob();
            String uuid = (model != null) ? model.getUuid() : null;
            args.putString("historical_job_uuid", uuid);
        }

        Model customerModel = getCustomer();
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

    /**
     * Relies on onPostInit having already added the fragment to this container. The cast requires
     * that fragment to implement IUIInteractionProvider.
     */
    private IUIInteractionProvider ui() {
        return (IUIInteractionProvider) getSupportFragmentManager().findFragmentById(R.id.drawerFragmentContainer);
    }

    /**
     * Finds the current user's crew member on the job by user uuid or mobile, and returns null
     * when there is no current job.
     */
    private CrewMember me() {
        Job job = getCurrentJob();
        return job != null ? job.getCrewMember(FAApplication.getSettings().getUserUuidOrMobile()) : null;
    }

    @Override
    public void onOpenJob() {
        Intent intent = new Intent(this, JobActivity.class);
        intent.putExtra("job_uuid", getCurrentJob().getUuid());
        // job_cell carries the TASKS ordinal, so JobActivity opens on the task list.
        intent.putExtra("job_cell", CellSelection.TASKS.ordinal());
        startActivity(intent);
    }

    @Override
    public void onViewJob() {
        JobActions.INSTANCE.completeCrew(getCurrentJob(), me(), ui());
    }

    @Override
    public void onStartJob() {
        JobActions.INSTANCE.startCrew(getCurrentJob(), me(), ui());
    }

    @Override
    public void onSubmitTravel() {
        JobActions.INSTANCE.startTravelCrew(getCurrentJob(), me(), ui());
    }

    @Override
    public void onSecondaryTravel() {
        JobActions.INSTANCE.endTravelCrew(getCurrentJob(), me(), ui());
    }

    @Override
    public void onClockOut() {
        // Both clock callbacks make the same store call and differ only in the string argument
        // they pass.
        FaDataStores.getInstance().timeEntryStore.clockIn("clockout");
    }

    @Override
    public void onClockIn() {
        FaDataStores.getInstance().timeEntryStore.clockIn("clockin");
    }

    @Override
    public void onMenuAction() {
        openOptionsMenu();
    }
}
