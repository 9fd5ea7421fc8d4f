/*
 * Hosts JobOverviewFragment and opens the screen for whichever section the user taps.
 * onSectionSelected compares the tag against each section id from the fragment's companion in
 * turn. It then builds an intent from the job and time slot held in Selected. Screens that report
 * back are started with REQUEST_CODE, and their results are ignored.
 */
package com.ixsatra.app.jobs;

import android.content.Intent;

import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.ui.JobActivity;
import com.ixsatra.app.ui.JobPricesActivity;

import java.util.List;

/**
 * The JobOverviewActivity class hosts the JobOverviewFragment and opens the screen
 * for each job section that the user selects.
 */
public final class JobOverviewActivity extends JobBaseActivity implements JobOverviewFragment.OnJobSectionSelectedListener {

    private final int REQUEST_CODE = 1;
    private final String FRAGMENT_TAG = "job_overview_fragment";

    @Override
    public void onPostInit()
    {
        JobOverviewFragment fragment = new JobOverviewFragment();
        // replace with a tag, rather than add, leaves a single overview fragment in the container
        // if onPostInit runs again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.drawerFragmentContainer, fragment, FRAGMENT_TAG)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for REQUEST_CODE need no handling here
        switch(requestCode) {
            case REQUEST_CODE:
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Implemented from JobOverviewFragment.OnJobSectionSelectedListener
     *
     * Called when the fragment detects a user click on
     * one of the sections.
     *
     * @param sectionTag Tag category that relates to the section
     * clicked by the user
     */
    @Override
    public void onSectionSelected(int sectionTag)
    {
        if (sectionTag == JobOverviewFragment.COMPANION.getSectionDetails()) {
            String timeSlotUuid = null;

            Job job = Selected.selectedJob;
            TimeSlot timeSlot = Selected.selectedTimeSlot;
            if (timeSlot != null) {
                timeSlotUuid = timeSlot.getUuid();
            }

            // The time slot uuid is null when no slot is selected, and the details screen still
            // opens in that case.
            Intent intent = IntentGeneratorKt.jobDetailsIntent(this, IntentGeneratorKt.jobCustomerFragmentArgs(job, timeSlotUuid));
            startActivityForResult(intent, REQUEST_CODE);
        }
        else if (sectionTag == JobOverviewFragment.COMPANION.getSectionCustomer()) {
            Job job = Selected.selectedJob;
            Location location = job != null ? job.getLocation() : null;

            // The customer screen opens only when the selected job has a location with a customer;
            // otherwise the tap does nothing.
            if (location != null && location.getCustomer() != null) {

                Intent intent = IntentGeneratorKt.jobCustomerIntent(this);
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
        else if (sectionTag == JobOverviewFragment.COMPANION.getSectionAssets()) {
            List<Asset> slotAssets = null;
            TimeSlot timeSlot = Selected.selectedTimeSlot;

            if (timeSlot != null) {
                slotAssets = timeSlot.getAssets();
            }

            // With no assets nothing opens. Exactly one asset opens its details directly, while
            // two or more open the slot's asset list with the navigation drawer disabled.
            if (slotAssets != null && !slotAssets.isEmpty()) {

                if (slotAssets.size() == 1) {
                    String assetUuid = slotAssets.get(0).getUuid();
                    String timeSlotUuid = null;

                    if (Selected.selectedTimeSlot != null) {
                        timeSlotUuid = Selected.selectedTimeSlot.getUuid();
                    }

                    Intent intent = IntentGeneratorKt.assetDetailsIntent(this, assetUuid, timeSlotUuid);
                    startActivity(intent);
                } else {

                    String timeSlotUuid = null;

                    if (Selected.selectedTimeSlot != null) {
                        timeSlotUuid = Selected.selectedTimeSlot.getUuid();
                    }
                    Intent intent = IntentGeneratorKt.assetListIntentForSlot(this, timeSlotUuid);
                    intent.putExtra("extra_drawer_enabled", false);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        }
        else if (sectionTag == JobOverviewFragment.COMPANION.getSectionCrew()) {

            Intent intent = IntentGeneratorKt.crewIntent$default(this, null, 2, null);

            startActivityForResult(intent, REQUEST_CODE);
        }
        else if (sectionTag == JobOverviewFragment.COMPANION.getSectionTasks()) {

            // setIntent replaces this activity's own intent. The getIntent calls that follow
            // therefore fill and start the new JobActivity intent, and any later getIntent call on
            // this activity also returns it.
            setIntent(new Intent(this, JobActivity.class));

            getIntent().putExtra("job_uuid", Selected.selectedJob != null ? Selected.selectedJob.getUuid() : null);
            getIntent().putExtra("time_slot", Selected.selectedTimeSlot);

            // job_cell carries the ordinal of
            // com.ixsatra.app.ui.JobOverviewFragment.CellSelection. Reordering that enum
            // changes the value the target screen receives.
            getIntent().putExtra("job_cell", com.ixsatra.app.ui.JobOverviewFragment.CellSelection.TASKS.ordinal());

            startActivity(getIntent());
        }
        else if (sectionTag == JobOverviewFragment.COMPANION.getSectionTimes()) {

            // Opens the times screen without any extras.
            setIntent(new Intent(this, JobTimesActivity.class));

            startActivity(getIntent());
        }
        else if (sectionTag == JobOverviewFragment.COMPANION.getSectionCost()) {

            setIntent(new Intent(this, JobPricesActivity.class));

            getIntent().putExtra("job_uuid", Selected.selectedJob != null ? Selected.selectedJob.getUuid() : null);
            getIntent().putExtra("time_slot", Selected.selectedTimeSlot);

            // Cost and Price open the same prices screen and differ only in the job_cell ordinal
            // they pass.
            getIntent().putExtra("job_cell", com.ixsatra.app.ui.JobOverviewFragment.CellSelection.COST.ordinal());

            startActivity(getIntent());
        }
        else if (sectionTag == JobOverviewFragment.COMPANION.getSectionPrice()) {

            setIntent(new Intent(this, JobPricesActivity.class));

            getIntent().putExtra("job_uuid", Selected.selectedJob != null ? Selected.selectedJob.getUuid() : null);
            getIntent().putExtra("time_slot", Selected.selectedTimeSlot);

            getIntent().putExtra("job_cell", com.ixsatra.app.ui.JobOverviewFragment.CellSelection.PRICE.ordinal());

            startActivity(getIntent());
        }
    }

    @Override
    public boolean isJobActivity() {
        return true;
    }
}
