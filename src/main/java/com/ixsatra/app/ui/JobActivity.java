/*
 * Shows one job on a dual-pane screen: a JobOverviewFragment, plus a detail fragment chosen by the
 * "job_cell" ordinal in the launching intent. The nested FAINTENT subclasses carry the job uuid,
 * time slot and cell selection. When one of them is delivered, the receivers registered in
 * registerEventReceivers either swap the right fragment or launch another activity. The shared
 * fields job, timeSlot and jobStore are filled in initActivityState from the saved bundle, and are
 * refreshed on Populate and quote events. Asset screens are started with request code 75, and
 * onActivityResult recounts the job's assets to decide what to show next.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IAssetDataStore;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.data.stores.AssetStoreFactory;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.jobs.JobDetailsActivity;
import com.ixsatra.app.ui.foundation.FADualPaneActivity;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.utils.ParamUtils;

import java.util.ArrayList;
import java.util.List;

public class JobActivity extends FADualPaneActivity {
    private static final String TAG = JobActivity.class.getName();

    /**
     * Show job details for the selected job and timeslot.
     */
    public static class JobDetailsView extends FAINTENT {
        public JobDetailsView() {
            // Unlike the other view intents, whose no-arg constructors set no cell, this one
            // always marks DETAILS, so even a bare JobDetailsView selects the details cell.
            this.putExtra("job_cell", JobOverviewFragment.CellSelection.DETAILS.ordinal());
        }

        public JobDetailsView(Job job, TimeSlot timeSlot) {
            this();
            // Only the job's uuid goes into the extras; getJob resolves it back through
            // ParamUtils.getJobFromBundle on the same extras.
            this.putExtra("job_uuid", Job.uuidOf(job));
            this.putExtra("time_slot", timeSlot);
        }

        public Job getJob() {
            return ParamUtils.getJobFromBundle(this.getExtras());
        }

        public TimeSlot getTimeSlot() {
            return this.getParcelableExtra("time_slot");
        }
    }

    /**
     * Show customer details for the selected job and timeslot.
     */
    public static class JobCustomerDetailsView extends FAINTENT {
        public JobCustomerDetailsView() {
        }

        public JobCustomerDetailsView(Job job, TimeSlot timeSlot, Customer customer, Location location, Contact contact) {
            this();
            this.putExtra("job_uuid", Job.uuidOf(job));
            this.putExtra("time_slot", timeSlot);
            this.putExtra("customer", customer);
            this.putExtra("location", location);
            this.putExtra("contact", contact);

            // The CUSTOMER ordinal makes createFragments pick JobCustomerDetailsFragment when this
            // intent launches the activity.
            this.putExtra("job_cell", JobOverviewFragment.CellSelection.CUSTOMER.ordinal());
        }

        public JobOverviewFragment.CellSelection getCellSelection() {
            // The stored int is used as an index into values(); a missing extra gives index 0, and
            // a value outside the enum's range throws ArrayIndexOutOfBoundsException.
            return JobOverviewFragment.CellSelection.values()[getIntExtra("job_cell", 0)];
        }
    }

    /**
     * Show job asset details for the selected job and timeslot.
     */
    public static class JobAssetDetailsView extends FAINTENT {
        public JobAssetDetailsView() {
        }

        public JobAssetDetailsView(Job job, TimeSlot timeSlot, Asset asset) {
            this();
            this.putExtra("job_uuid", Job.uuidOf(job));
            this.putExtra("time_slot", timeSlot);
            // The asset itself travels as a parcelable extra and is read back by getAsset.
            this.putExtra("asset", asset);

            this.putExtra("job_cell", JobOverviewFragment.CellSelection.ASSET.ordinal());
        }

        public Asset getAsset() {
            return this.getParcelableExtra("asset");
        }

        public JobOverviewFragment.CellSelection getCellSelection() {
            return JobOverviewFragment.CellSelection.values()[getIntExtra("job_cell", 0)];
        }
    }


    /**
     * Show job assets for a job.
     */
    public static class JobAssetsView extends FAINTENT {
        public JobAssetsView() {
        }

        public JobAssetsView(Job job, TimeSlot timeSlot) {
            this();
            this.putExtra("job_uuid", Job.uuidOf(job));
            this.putExtra("time_slot", timeSlot);
            this.putExtra("job_cell", JobOverviewFragment.CellSelection.ASSETS.ordinal());
        }

        public JobOverviewFragment.CellSelection getCellSelection() {
            return JobOverviewFragment.CellSelection.values()[getIntExtra("job_cell", 0)];
        }

    }

    /**
     * Show job tasks for a job.
     */
    public static class JobTasksView extends FAINTENT {
        public JobTasksView() {
        }

        public JobTasksView(Job job, TimeSlot timeSlot) {
            this();
            this.putExtra("job_uuid", Job.uuidOf(job));
            this.putExtra("job_cell", JobOverviewFragment.CellSelection.TASKS.ordinal());
            // Here the time slot is added only when present; the other view intents put it
            // unconditionally.
            if (timeSlot != null) {
                this.putExtra("time_slot", timeSlot);
            }
        }

        public JobOverviewFragment.CellSelection getCellSelection() {
            return JobOverviewFragment.CellSelection.values()[getIntExtra("job_cell", 0)];
        }
    }

    /**
     * Show crew view for a job.
     */
    public static class JobCrewView extends FAINTENT {
        public JobCrewView() {
        }

        public JobCrewView(Job job, TimeSlot timeSlot) {
            this();
            this.putExtra("job_uuid", Job.uuidOf(job));
            this.putExtra("time_slot", timeSlot);
            this.putExtra("job_cell", JobOverviewFragment.CellSelection.CREW.ordinal());
        }

        public JobOverviewFragment.CellSelection getCellSelection() {
            return JobOverviewFragment.CellSelection.values()[getIntExtra("job_cell", 0)];
        }
    }

    /**
     * Show times view for a job.
     */
    public static class JobTimesView extends FAINTENT {
        public JobTimesView() {
        }

        public JobTimesView(Job job, TimeSlot timeSlot) {
            this();
            this.putExtra("job_uuid", Job.uuidOf(job));
            this.putExtra("time_slot", timeSlot);
            this.putExtra("job_cell", JobOverviewFragment.CellSelection.TIMES.ordinal());
        }

        public JobOverviewFragment.CellSelection getCellSelection() {
            return JobOverviewFragment.CellSelection.values()[getIntExtra("job_cell", 0)];
        }
    }

    /**
     * Carries the COST cell; getJob lets costReceiver check that the uuid still resolves to a job
     * before opening the prices fragment.
     */
    public static class JobCostView extends FAINTENT {
        public JobCostView() {
        }

        public JobCostView(Job job, TimeSlot timeSlot) {
            this();
            this.putExtra("job_uuid", Job.uuidOf(job));
            this.putExtra("time_slot", timeSlot);
            this.putExtra("job_cell", JobOverviewFragment.CellSelection.COST.ordinal());
        }

        public JobOverviewFragment.CellSelection getCellSelection() {
            return JobOverviewFragment.CellSelection.values()[getIntExtra("job_cell", 0)];
        }

        public Job getJob() {
            return ParamUtils.getJobFromBundle(this.getExtras());
        }
    }

    /**
     * Carries the PRICE cell; it opens the same JobPricesFragment as JobCostView, and its receiver
     * makes the same job check.
     */
    public static class JobPriceView extends FAINTENT {
        public JobPriceView() {
        }

        public JobPriceView(Job job, TimeSlot timeSlot) {
            this();
            this.putExtra("job_uuid", Job.uuidOf(job));
            this.putExtra("time_slot", timeSlot);
            this.putExtra("job_cell", JobOverviewFragment.CellSelection.PRICE.ordinal());
        }

        public JobOverviewFragment.CellSelection getCellSelection() {
            return JobOverviewFragment.CellSelection.values()[getIntExtra("job_cell", 0)];
        }

        public Job getJob() {
            return ParamUtils.getJobFromBundle(this.getExtras());
        }

    }

    /**
     * Details requests always replace the right pane with JobDetailsFragmentOld, whatever the pane
     * count.
     */
    private FAReceiver<JobDetailsView> jobDetailsReceiver = new FAReceiver<JobDetailsView>() {
        @Override
        public void deliver(JobDetailsView intent) {
            setRightFragment(new JobDetailsFragmentOld(), intent);
        }
    };

    private FAReceiver<JobCustomerDetailsView> customerDetailsReceiver = new FAReceiver<JobCustomerDetailsView>() {
        @Override
        public void deliver(JobCustomerDetailsView intent) {
            setRightFragment(new JobCustomerDetailsFragment(), intent);
        }
    };

    private FAReceiver<JobTasksView> tasksReceiver = new FAReceiver<JobTasksView>() {
        @Override
        public void deliver(JobTasksView intent) {
            // In two-pane layouts the tasks go into the right pane; with one pane, the same intent
            // launches JobTasksActivity instead.
            if (hasSecondaryPanel()) {
                setRightFragment(new JobTasksFragment(), intent);
            } else {
                intent.launch(JobActivity.this, JobTasksActivity.class);
            }

        }
    };

    private FAReceiver<JobCrewView> crewReceiver = new FAReceiver<JobCrewView>() {
        @Override
        public void deliver(JobCrewView intent) {
            setRightFragment(new CrewFragment(), intent);
        }
    };

    private FAReceiver<JobTimesView> timesReceiver = new FAReceiver<JobTimesView>() {
        @Override
        public void deliver(JobTimesView intent) {
            setRightFragment(new JobTimesFragment(), intent);
        }
    };

    private FAReceiver<JobCostView> costReceiver = new FAReceiver<JobCostView>() {
        @Override
        public void deliver(JobCostView intent) {
            Job job = intent.getJob();
            // If the job uuid no longer resolves, the event is dropped and the right pane is left
            // unchanged.
            if (job != null)
                setRightFragment(new JobPricesFragment(), intent);
        }
    };

    private FAReceiver<JobPriceView> priceReceiver = new FAReceiver<JobPriceView>() {
        @Override
        public void deliver(JobPriceView intent) {
            Job job = intent.getJob();
            if (job != null)
                setRightFragment(new JobPricesFragment(), intent);
        }
    };

    private FAReceiver<JobAssetDetailsView> assetDetailsReceiver = new FAReceiver<JobAssetDetailsView>() {
        @Override
        public void deliver(final JobAssetDetailsView intent) {
            // With more than one asset on the job, the asset list is shown first
            boolean multiAssetCheck = settings.canEnableMultipleAssetsOnJob();
            // cnt stays 0 when the multi-asset setting is off, so the asset details are shown
            // directly without querying the store.
            int     cnt = 0;
            if (multiAssetCheck) {
                // The store variant is chosen by the job's dirty flag, matching how jobStore is
                // created in initActivityState.
                IAssetDataStore assetDataStore = AssetStoreFactory.createAssetStore(JobActivity.this.job.isDirty());
                IResultIterator<Asset> rsi = assetDataStore.getAssetsForJob(JobActivity.this.job, IAssetDataStore.TasksCountMode.IGNORE);
                cnt = rsi.getCount();
                // Only the count is needed, so the iterator is closed right after reading it.
                rsi.close();
            }
            // Example: a job with 3 assets gives cnt 3, and the asset list activity is launched;
            // with 1 asset, AssetJobDetailsFragment fills the right pane.
            boolean showAssetsFirst = cnt > 1;
            if (showAssetsFirst) {
                // Request code 75 is handled in onActivityResult, which recounts the assets after
                // that screen returns.
                intent.launchForResult(JobActivity.this, JobAssetsActivity.class, 75);
            } else {
                setRightFragment(new AssetJobDetailsFragment(), intent);
            }
        }
    };

    private FAReceiver<JobAssetsView> assetsReceiver = new FAReceiver<JobAssetsView>() {
        @Override
        public void deliver(JobAssetsView intent) {
            setRightFragment(new JobAssetsFragment(), intent);
        }
    };


    private FAReceiver<JobTaskFragment.JobTaskView> taskReceiver = new FAReceiver<JobTaskFragment.JobTaskView>() {
        @Override
        public void deliver(JobTaskFragment.JobTaskView intent) {
            // Unlike tasksReceiver, a single task view always opens JobTasksActivity, even when a
            // second pane exists.
            intent.launch(JobActivity.this, JobTasksActivity.class);
        }
    };

    private FAReceiver<AssetJobDetailsFragment.JobAssetTaskView> assetTaskReceiver = new FAReceiver<AssetJobDetailsFragment.JobAssetTaskView>() {
        @Override
        public void deliver(AssetJobDetailsFragment.JobAssetTaskView intent) {

            // Shares request code 75 with the asset list, so both screens return through the same
            // asset recount.
            intent.launchForResult(JobActivity.this, JobAssetTasksActivity.class, 75);
        }
    };

    @Override
    protected void registerEventReceivers() {
        // The superclass receivers are registered first, then each intent class is paired with its
        // receiver here.
        super.registerEventReceivers();
        registerReceiver(JobDetailsView.class, jobDetailsReceiver);
        registerReceiver(JobCustomerDetailsView.class, customerDetailsReceiver);
        registerReceiver(JobAssetDetailsView.class, assetDetailsReceiver);
        registerReceiver(JobAssetsView.class, assetsReceiver);
        registerReceiver(JobTasksView.class, tasksReceiver);
        registerReceiver(JobCrewView.class, crewReceiver);
        registerReceiver(JobTaskFragment.JobTaskView.class, taskReceiver);
        registerReceiver(JobTimesView.class, timesReceiver);
        registerReceiver(JobCostView.class, costReceiver);
        registerReceiver(JobPriceView.class, priceReceiver);
        registerReceiver(JobPricesFragment.QuoteAccepted.class, quoteAcceptedReceiver);
        registerReceiver(JobPricesFragment.QuoteRejected.class, quoteRejectedReceiver);
        registerReceiver(AssetJobDetailsFragment.JobAssetTaskView.class, assetTaskReceiver);
        // The job's send and view-work-order menu items open the send screen on this job (a quote is sent as a quote)
        if (job != null && job.isQuote()) {
            // The choice between the quote and work-order item is fixed when this runs; a job that
            // is null at that point gets the work-order item. The lambdas read the job field when
            // the menu item is chosen.
            registerMenuReceiver(FAMenuItem.SEND_QUOTE, event -> openSend(this, job, SendFragment.SendOperation.QUOTE));
        } else {
            registerMenuReceiver(FAMenuItem.SEND_WORKORDER, event -> openSend(this, job, SendFragment.SendOperation.JOB_WORKORDER));
        }
        registerMenuReceiver(FAMenuItem.SEND_ATTACHMENTS, event -> openSend(this, job, SendFragment.SendOperation.ATTACHMENTS_JOB));
        registerMenuReceiver(FAMenuItem.VIEW_WORKORDER, event -> viewWorkOrder(this, job));
        registerReceiver(AssetJobDetailsFragment.AssetRemoved.class, new FAReceiver<AssetJobDetailsFragment.AssetRemoved>() {
            @Override
            public void deliver(AssetJobDetailsFragment.AssetRemoved event) {
                // Removing the asset requests a sync with mode 3 and then closes the screen.
                requestSyncWithMode(activity, 3);
                finish();
            }
        });
        registerReceiver(FAFragment.Populate.class, new FAReceiver<FAFragment.Populate>() {
            @Override
            public void deliver(FAFragment.Populate event) {
                // jobStore exists only if initActivityState found a job; the refreshed job is used
                // for the title and for later events.
                JobActivity.this.job = jobStore.findMatching(JobActivity.this.job);
                updateTitle();
            }
        });
    }


    /** Opens the job's work order (the send screen with its attachments to embed); the job lists' "View work order" opens it too. */
    public static void viewWorkOrder(Activity activity, Job job) {
        // Static, so it can be called with any activity; it only differs from the send menu items
        // in the operation it passes.
        openSend(activity, job, SendFragment.SendOperation.ATTACHMENTS_EMBED);
    }

    private static void openSend(Activity activity, Job job, SendFragment.SendOperation operation) {
        FAINTENT send = new SendFragment.InitiateJobSend();
        send.putExtra("job_uuid", Job.uuidOf(job));
        // The operation is sent in its string form, alongside the job uuid.
        send.putExtra("operation", operation.toString());
        send.launch(activity, SendActivity.class);
    }

    @Override
    protected void initActivityState(Bundle savedInstanceState) {
        // savedInstanceState is dereferenced directly on the next line, so this path needs a
        // non-null bundle.
        this.job = ParamUtils.getJobFromBundle(savedInstanceState);
        this.timeSlot = savedInstanceState.getParcelable("time_slot");

        if (this.job != null) {
            // When no job is found, jobStore stays null.
            jobStore = JobStoreFactory.createJobStore(job.isDirty());
        }
    }

    @Override
    protected boolean isTimeIconEnabled() {
        return true;
    }

    /** Request code 75 comes back from the assets and asset tasks screens. **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is logged, including ones that are ignored below.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ");");

        // Non-OK results are dropped here, so super.onActivityResult is never reached for them,
        // whatever the request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 75:

                    // The job's assets are recounted, since the returning screen may have added or
                    // removed some.
                    IAssetDataStore assetDataStore = AssetStoreFactory.createAssetStore(job.isDirty());
                    IResultIterator<Asset> rsi = assetDataStore.getAssetsForJob(this.job, IAssetDataStore.TasksCountMode.IGNORE);
                    int assetCount = rsi.getCount();
                    // Two-pane trace: 1 asset queues a JobAssetDetailsView for it; 0 assets
                    // returns RESULT_OK and closes; 2 or more leaves the screen as it is. Single
                    // pane: fewer than 2 assets closes without setting a result.
                    if (this.hasSecondaryPanel()) {
                        if (assetCount == 1) {
                            // rsi.next() is safe to call here because the count is exactly 1; it
                            // happens before the iterator is closed below.
                            FAINTENT intent = new JobAssetDetailsView(this.job, this.timeSlot, rsi.next());
                            this.addPendingIntent(intent);
                        } else if (assetCount == 0) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else if (assetCount < 2) {
                        finish();
                    }
                    rsi.close();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected List<Fragment> createFragments() {
        // The overview always comes first and gets the launching intent's extras as arguments; the
        // second fragment depends on job_cell.
        List<Fragment> fragments = new ArrayList<Fragment>();
        Fragment fragment = new JobOverviewFragment();
        fragment.setArguments(getIntent().getExtras());
        JobOverviewFragment.CellSelection cellSelection = JobOverviewFragment.CellSelection
                .values()[getIntent().getIntExtra("job_cell", 0)];
        cellSelection = (cellSelection == null) ? JobOverviewFragment.CellSelection.NONE : cellSelection;
        fragments.add(fragment);
        fragment = null;
        switch (cellSelection) {
            case DETAILS:
                fragment = new JobDetailsFragmentOld();
                break;
            // NONE falls through to CUSTOMER, so the customer details are shown as the default
            // detail pane.
            case NONE:
            case CUSTOMER:
                fragment = new JobCustomerDetailsFragment();
                break;
            case ASSET:
                fragment = new AssetJobDetailsFragment();
                break;
            case ASSETS:
                fragment = new JobAssetsFragment();
                break;
            case TASKS:
                fragment = new JobTasksFragment();
                break;
            case CREW:
                fragment = new CrewFragment();
                break;
            case TIMES:
                fragment = new JobTimesFragment();
                break;
            // COST and PRICE build the same fragment, matching costReceiver and priceReceiver.
            case COST:
                fragment = new JobPricesFragment();
                break;
            case PRICE:
                fragment = new JobPricesFragment();
                break;
        }
        // If the selection matches none of the cases, only the overview fragment is returned.
        if (fragment != null) {
            fragment.setArguments(getIntent().getExtras());
            fragments.add(fragment);
        }
        return fragments;
    }

    /**
     * Job store picked by the job's dirty flag; used by the Populate receiver to reload the job.
     */
    private IDataStore<Job> jobStore;
    /**
     * Current job; it is replaced by findMatching on Populate, quote accepted and quote rejected.
     */
    private Job job;
    /**
     * Time slot from the saved state; reused when a single asset's details are queued after the
     * asset screens return.
     */
    private TimeSlot timeSlot;
    /**
     * Points to this activity; used by the receivers and exposed through getActivity.
     */
    private Activity activity = this;

    /**
     * An accepted quote reloads the job, opens JobDetailsActivity with the job uuid (and the
     * customer uuid when it resolves), closes this screen and requests a sync with mode 3.
     */
    private FAReceiver<JobPricesFragment.QuoteAccepted> quoteAcceptedReceiver = new FAReceiver<JobPricesFragment.QuoteAccepted>() {
        @Override
        public void deliver(JobPricesFragment.QuoteAccepted event) {
            FaDataStores storeFactory = FaDataStores.getInstance();
            Intent intent = new Intent(getActivity(JobActivity.this), JobDetailsActivity.class);
            JobActivity.this.job = storeFactory.jobStore.findMatching(JobActivity.this.job);
            intent.putExtra("job_uuid", Job.uuidOf(getJob(JobActivity.this)));
            // The customer is reached through the reloaded job's location, so both must be
            // non-null here.
            Customer customer = storeFactory.customerStore.findMatching(getJob(JobActivity.this).getLocation().getCustomer());
            if (customer != null)
                intent.putExtra("customer_uuid", customer.getUuid());
            getActivity(JobActivity.this).startActivity(intent);
            getActivity(JobActivity.this).finish();
            requestSyncWithMode(getActivity(JobActivity.this), 3);
        }
    };

    /**
     * A rejected quote is handled exactly as an accepted one: the job is reloaded, the job details
     * screen opens, this screen closes and a sync is requested.
     */
    private FAReceiver<JobPricesFragment.QuoteRejected> quoteRejectedReceiver = new FAReceiver<JobPricesFragment.QuoteRejected>() {
        @Override
        public void deliver(JobPricesFragment.QuoteRejected event) {
            FaDataStores storeFactory = FaDataStores.getInstance();
            Intent intent = new Intent(getActivity(JobActivity.this), JobDetailsActivity.class);
            JobActivity.this.job = storeFactory.jobStore.findMatching(JobActivity.this.job);
            intent.putExtra("job_uuid", Job.uuidOf(getJob(JobActivity.this)));
            Customer customer = storeFactory.customerStore.findMatching(getJob(JobActivity.this).getLocation().getCustomer());
            if (customer != null)
                intent.putExtra("customer_uuid", customer.getUuid());
            getActivity(JobActivity.this).startActivity(intent);
            getActivity(JobActivity.this).finish();
            requestSyncWithMode(getActivity(JobActivity.this), 3);
        }
    };

    /**
     * Static accessors that read or replace the private fields of a given JobActivity instance.
     */
    static Job getJob(JobActivity a) {
        return a.job;
    }

    static Activity getActivity(JobActivity a) {
        return a.activity;
    }

    static IDataStore getJobStore(JobActivity a) {
        return a.jobStore;
    }

    /**
     * Replaces the job without touching jobStore or the title.
     */
    static void setJob(JobActivity a, Job j) {
        a.job = j;
    }
}
