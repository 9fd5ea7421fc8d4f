/*
 * Runs a step-by-step wizard that collects a job type, a customer, then either an asset or a
 * location plus contact, and optionally a crew, before creating and saving a job. Each step shows
 * a fragment and moves on when that fragment's event intent reaches one of the FAReceiver fields,
 * which write into the shared wizardState and call the next choose method. Steps whose answer is
 * already in wizardState are skipped, so a wizard started from an asset passes the customer and
 * asset pickers. returnResult packs the collected answers into one Intent, and createJobFromIntent
 * builds the job from it, sets the activity result and finishes.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.ContactsFragment.ContactPicked;
import com.ixsatra.app.ui.CrewMembersFragment.CrewPick;
import com.ixsatra.app.ui.CrewMembersFragment.CrewPicked;
import com.ixsatra.app.ui.CustomerAssetsFragment.CustomerAssetPick;
import com.ixsatra.app.ui.CustomersFragment.CustomerPick;
import com.ixsatra.app.ui.JobTypeSelectionFragment.JobTypeSelected;
import com.ixsatra.app.ui.LocationsFragment.LocationPick;
import com.ixsatra.app.ui.LocationsFragment.LocationPicked;
import com.ixsatra.app.ui.cells.AssetListCell;
import com.ixsatra.app.ui.cells.AssetListCell.CustomerAssetPicked;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.SentryUtils;

import java.util.ArrayList;

public class NewJobWizardActivity extends FASinglePaneActivity {
    private static final String TAG = NewJobWizardActivity.class.getName();

    /**
     * Holds the answers gathered so far and is passed to setAutoSaveContainer in the constructor.
     * Fields stay null or false until their step completes. chooseCustomer and
     * chooseAssetOrLocation treat a non-null customer or asset as that step being done, and
     * returnResult leaves out any null answer.
     */
    private static class JobWizardState extends AutoSaveContainer {
        private boolean isQuote;
        private boolean withAsset;
        private boolean withCrew;

        private Customer customer;
        private Asset asset;
        private Location location;
        private Contact contact;
        private ArrayList<User> crew;
    }

    /**
     * Starts the wizard from a given asset; initActivityState reads the "asset" extra to prefill
     * the state.
     */
    public static class NewJobFromAsset extends FAINTENT {
        public NewJobFromAsset() {}

        public NewJobFromAsset(Asset asset) {
            this.putExtra("asset", asset);
            this.putExtra("with_asset", true);
        }
    }

    /**
     * When initActivityState has already set a customer from an asset, the customer list is never
     * shown.
     */
    private void chooseCustomer() {
        if (wizardState.customer == null) {
            // open CustomersFragment
            showFragment(new CustomersFragment(), new CustomerPick());
        } else {
            // a customer has already been selected
            chooseAssetOrLocation();
        }
    }

    /**
     * Counts the customer's assets (withAsset) or locations to choose between a picker and the
     * empty-state popup; an asset already in state jumps straight to chooseCrew. Example:
     * withAsset is false and the customer has 0 locations, so count is 0 and the popup opens with
     * request code 45 instead of LocationsFragment.
     */
    private void chooseAssetOrLocation() {
        int count;
        if (wizardState.withAsset) {
            if (wizardState.asset != null) {
                // if asset already set
                chooseCrew();
                return;
            } else {
                // check if there are assets
                IResultIterator<Asset> assets = FaDataStores.getInstance().assetStore.queryByCustomer(wizardState.customer);
                count = assets.getCount();
                // Only the count is needed, so the iterator is closed right away.
                assets.close();
            }
        } else {
            // check if there are locations
            IResultIterator<Location> locations = FaDataStores.getInstance().locationStore.getLocationsForCustomer(wizardState.customer);
            count = locations.getCount();
            locations.close();
        }

        if (count > 0) {
            if (wizardState.withAsset) {
                // if assets exist, open list of assets
                showFragment(new CustomerAssetsFragment(), new CustomerAssetPick(wizardState.customer));
            } else {
                // otherwise open list of locations
                showFragment(new LocationsFragment(), new LocationPick(wizardState.customer));
            }
        } else {
            // if no assets exist, inform the user and offer to create an asset or location
            Popup popup = new Popup(wizardState.withAsset ? R.string.new_job_popup_no_assets_title : R.string.new_job_popup_no_locations_title);
            // onActivityResult reads customer and with_asset from the request-45 result, so both
            // are put on the popup here.
            popup.putExtra("customer", wizardState.customer);
            popup.putExtra("with_asset", wizardState.withAsset);
            // 45 must match the case in onActivityResult.
            popup.showPopup(this, 45);
        }
    }

    /**
     * Set as the result with RESULT_OK once a job is saved; it carries the job and its first time
     * slot.
     */
    public static class JobCreated extends FAINTENT {
        public JobCreated(){}

        public JobCreated(Job job, TimeSlot slot) {
            this.putExtra("job", job);
            this.putExtra("time_slot", slot);
        }

        public Job getJob() {
            return this.getParcelableExtra("job");
        }
    }

    /**
     * Reads the extras merged by returnResult: with_asset chooses createForAsset with the asset,
     * otherwise createForLocation with location and contact, and is_quote goes to either. It then
     * adds the lead user as the first crew member, adds any picked users, saves, sets RESULT_OK
     * and finishes.
     */
    private void createJobFromIntent(Intent result) {
        boolean withAsset = result.getBooleanExtra("with_asset", false);

        Job mJob = null;

        if (withAsset){
            Asset asset = result.getParcelableExtra("asset");
            mJob = FaDataStores.getInstance().jobStore.createForAsset(asset, result.getBooleanExtra("is_quote", false));
            LogentriesUtils.logAssetDetailed(asset, mJob, null, 0, "during Job Wizard");
        } else {
            try {
                Location location = result.getParcelableExtra("location");
                Contact contact = result.getParcelableExtra("contact");
                mJob = FaDataStores.getInstance().jobStore.createForLocation(location, contact, result.getBooleanExtra("is_quote", false));
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                String logBody = "\nexception: " + e;
                if ( e.getMessage() != null) logBody += "\nexception_message: " + e.getMessage();
                LogentriesUtils.logMessageWithData("ERROR! Error while creating job without asset", logBody);
            }
        }


        if (mJob != null) {

            User pUser;



            // For "mobile", User.createTemporary provides the lead instead of a store lookup.
            String userUuid = settings.getUserUuidOrMobile();
            if (userUuid.equals("mobile")) {
                pUser = User.createTemporary();
            } else {
                pUser = FaDataStores.getInstance().userStore.get(userUuid);
                // If the lead user is not in the store, an error popup is shown and logged. The
                // method returns before any crew is added or the job is saved, leaving the
                // activity open.
                if (pUser == null) {
                    String[] msg = new String[2];
                    msg[0] = "Can't create job";
                    msg[1] = "Internal inconsistency: lead user can't be found.";
                    new Popup(msg).startPopup(this);
                    String logBody = "\nwith_asset: "+withAsset;
                    logBody += "\nuser_uuid: "+userUuid;
                    LogentriesUtils.logMessageWithData("ERROR! No job lead. Will not add user to new job.", logBody);
                    return;
                }
            }

            try {
                mJob.addCrewMember(pUser);
                
                // With with_crew, each picked user becomes a crew member and is then added to the
                // job's time slots.
                if (result.getBooleanExtra("with_crew", false)) {
                    ArrayList<User> users = result.getParcelableArrayListExtra("users");
                    for (User user : users)
                        mJob.addCrewMember(user);

                    mJob.addUsersToSlots(users);

                }

                // Saving comes before setResult, so JobCreated carries the job after save.
                FaDataStores.getInstance().jobStore.save(mJob);

                // A failure here, such as no time slot at index 0, is only recorded. finish still
                // runs, so the activity closes without a RESULT_OK result.
                try {
                    AnalyticSingleton.INSTANCE.logEvent(Actions.CREATE_JOB_FROM_JOBS_LIST);
                    setResult(RESULT_OK, new JobCreated(mJob, mJob.getTimeSlots().get(0)));
                } catch (Exception e) {
                    CrashReporting.recordException(e);
                }

                finish();

            } catch (Exception e) {
                CrashReporting.recordException(e);
                SentryUtils.reportException(e,
                        "job_exception",
                        "\nmessage: Adding user/s to a new job"+
                        "\nactivity_uuid: " + mJob.getUuid() +
                        "\naction_log: " + mJob.getActionLog().toString());
            }
        }
    }

    /**
     * Merges the extras of one event intent per collected answer into a single Intent so
     * createJobFromIntent can read every answer from one place. The job-type flags are always
     * included, while location, asset, contact and crew are added only when set.
     */
    private void returnResult() {
        Intent result = new Intent();
        result.putExtras(new JobTypeSelectionFragment.JobTypeSelected(
                wizardState.isQuote, wizardState.withAsset, wizardState.withCrew
        ));
        if (wizardState.location != null) {
            result.putExtras(new LocationPicked(wizardState.location));
        }

        if (wizardState.asset != null) {
            result.putExtras(new AssetListCell.CustomerAssetPicked(wizardState.asset));
        }

        if (wizardState.contact != null) {
            result.putExtras(new ContactPicked(wizardState.contact));
        }

        if (wizardState.crew != null) {
            result.putExtras(new CrewMembersFragment.CrewPicked(wizardState.crew));
        }

        createJobFromIntent(result);
    }

    /**
     * Last step: with withCrew, the crew picker opens and crewPickedReceiver finishes the wizard.
     * Otherwise the job is created at once.
     */
    private void chooseCrew() {
        if (wizardState.withCrew) {
            showFragment(new CrewMembersFragment(), new CrewPick());
        } else {
            // Finished!
            returnResult();
        }
    }

    @Override
    protected void registerEventReceivers() {
        // Each event class is bound to the receiver that stores its answer and advances the
        // wizard.
        super.registerEventReceivers();

        // all things coming out of required wizard steps
        registerReceiver(JobTypeSelected.class, jobTypeReceiver);
        registerReceiver(CustomerFormFragment.CustomerCreated.class, customerCreatedReceiver);
        registerReceiver(CustomerFormFragment.CustomerFormCanceled.class, customerCanceledReceiver);
        registerReceiver(CustomersFragment.CustomerPicked.class, customerPickedReceiver);
        registerReceiver(LocationPicked.class, locationPickedReceiver);
        registerReceiver(CustomerAssetPicked.class, customerAssetReceiver);
        registerReceiver(ContactPicked.class, contactPickedReceiver);
        registerReceiver(CrewPicked.class, crewPickedReceiver);

        // the popup's "add" answer, queued in onActivityResult
        registerReceiver(CustomerLocationsFragment.CustomerLocationsView.class, customerLocationsReceiver);
        registerReceiver(CustomerAssetsFragment.CustomerAssetsView.class, customerAssetsReceiver);
    }

    @Override
    protected void initActivityState(Bundle b) {
        // When the bundle holds an asset, as NewJobFromAsset supplies, the asset's location, that
        // location's customer and the asset's contact are prefilled, so the customer and asset
        // pickers are skipped.
        Asset a = b.getParcelable("asset");
        if(a != null) {
            // This is a "New Job from Asset"
            wizardState.withAsset = true;
            wizardState.asset = a;
            wizardState.location = a.getLocation();
            wizardState.customer = wizardState.location.getCustomer();
            wizardState.contact = a.getContact();
        }
    }

    private FAReceiver<JobTypeSelected> jobTypeReceiver = new FAReceiver<JobTypeSelected>() {
        @Override
        public void deliver(JobTypeSelected event) {
            wizardState.isQuote = event.isQuote();
            // This overwrites the withAsset value set by initActivityState. If it is false, an
            // asset-started wizard opens the location picker for the prefilled customer instead of
            // skipping to crew.
            wizardState.withAsset = event.isWithAsset();
            wizardState.withCrew = event.isWithCrew();

            // Next: Choose or create customer
            chooseCustomer();
        }
    };

    private FAReceiver<CustomerFormFragment.CustomerCreated> customerCreatedReceiver = new FAReceiver<CustomerFormFragment.CustomerCreated>() {
        @Override
        public void deliver(CustomerFormFragment.CustomerCreated event) {
            // Next: Choose or create asset (if any) or location

            wizardState.customer = event.getCustomer();

            chooseAssetOrLocation();
        }
    };

    private FAReceiver<CustomerFormFragment.CustomerFormCanceled> customerCanceledReceiver = new FAReceiver<CustomerFormFragment.CustomerFormCanceled>() {
        @Override
        public void deliver(CustomerFormFragment.CustomerFormCanceled event) {
            // Bail out completely
            popBackStackAll();
        }
    };

    private FAReceiver<CustomersFragment.CustomerPicked> customerPickedReceiver = new FAReceiver<CustomersFragment.CustomerPicked>() {
        @Override
        public void deliver(CustomersFragment.CustomerPicked event) {
            // Next: Choose or create asset (if any) or location
            wizardState.customer = event.getCustomer();

            chooseAssetOrLocation();
        }
    };

    private FAReceiver<LocationPicked> locationPickedReceiver = new FAReceiver<LocationPicked>() {
        @Override
        public void deliver(LocationPicked event) {

            // Only the location path has a contact step; the asset path goes straight to
            // chooseCrew.
            wizardState.location = event.getLocation();

            // Next: choose contact:
            showFragment(new ContactsFragment(), new ContactsFragment.ContactPick(wizardState.customer, true));
        }
    };

    private FAReceiver<CustomerAssetPicked> customerAssetReceiver = new FAReceiver<CustomerAssetPicked>() {
        @Override
        public void deliver(CustomerAssetPicked event) {
            wizardState.asset = event.getAsset();

            // next, if with crew, select crew.
            chooseCrew();
        }
    };

    private FAReceiver<ContactsFragment.ContactPicked> contactPickedReceiver = new FAReceiver<ContactsFragment.ContactPicked>() {
        @Override
        public void deliver(ContactsFragment.ContactPicked event) {
            wizardState.contact = event.getContact();

            // next, if with crew, select crew.
            chooseCrew();
        }
    };

    private FAReceiver<CrewMembersFragment.CrewPicked> crewPickedReceiver = new FAReceiver<CrewMembersFragment.CrewPicked>() {
        @Override
        public void deliver(CrewPicked event) {
            // returnResult adds these users through CrewPicked only when the list is non-null.
            wizardState.crew = event.getUsers();

            // All done!
            returnResult();
        }
    };

    /**
     * Opens the customer's locations, as CustomersActivity does, so one can be added there.
     */
    private FAReceiver<CustomerLocationsFragment.CustomerLocationsView> customerLocationsReceiver = new FAReceiver<CustomerLocationsFragment.CustomerLocationsView>() {
        @Override
        public void deliver(CustomerLocationsFragment.CustomerLocationsView event) {
            CustomersActivity.openLocations(NewJobWizardActivity.this, event.getCustomer());
        }
    };

    /**
     * Opens the customer's assets, as CustomersActivity does, so one can be added there.
     */
    private FAReceiver<CustomerAssetsFragment.CustomerAssetsView> customerAssetsReceiver = new FAReceiver<CustomerAssetsFragment.CustomerAssetsView>() {
        @Override
        public void deliver(CustomerAssetsFragment.CustomerAssetsView event) {
            event.launch(NewJobWizardActivity.this, CustomerActivity.class);
        }
    };

    /**
     * Declared after the receivers but used only inside their deliver methods, which run later.
     * Field initializers run before the constructor body, so setAutoSaveContainer gets this
     * instance.
     */
    private final JobWizardState wizardState = new JobWizardState();

    public NewJobWizardActivity(){
        setAutoSaveContainer(wizardState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+");");
        // Any result other than RESULT_OK is dropped here for every request code, so the base
        // class never sees it.
        if (resultCode != RESULT_OK)
            return;

        // 45 is the popup from chooseAssetOrLocation. On its positive answer, the matching view
        // intent is queued for customerAssetsReceiver or customerLocationsReceiver to handle.
        switch (requestCode) {
            case 45:
                if (data.getBooleanExtra("alert_positive_action", false)) {
                    boolean withAsset = data.getBooleanExtra("with_asset", false);
                    Customer customer = data.getParcelableExtra("customer");

                    // The user pressed the positive button
                    if(withAsset) {
                        addPendingIntent(new CustomerAssetsFragment.CustomerAssetsView(customer));
                    }else {
                        addPendingIntent(new CustomerLocationsFragment.CustomerLocationsView(customer));
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void createInitialFragment() {
        // The launching intent becomes the job-type fragment's argument intent.
        showFragment(new JobTypeSelectionFragment(), getIntent());
    }
    
    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }
}
