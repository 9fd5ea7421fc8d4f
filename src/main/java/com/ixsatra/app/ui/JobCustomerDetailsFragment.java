/*
 * Shows the customer, location and contact behind a job as three rows, from which the user can
 * open the map, edit the location or contact, or request location history. Arguments supply the
 * records, and when no customer is given, the job's location, customer and contact are used
 * instead. Each layout refresh reloads all four records from their stores and backs out if the job
 * is gone. Location history is requested through a message receiver, and its outcome arrives as
 * SyncService messages on an EventBus subscription that is registered in onResume and removed in
 * onDestroy.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.stores.ContactStoreFactory;
import com.ixsatra.app.data.stores.CustomerStoreFactory;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.data.stores.LocationStoreFactory;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.cells.ContactListCell;
import com.ixsatra.app.ui.cells.CustomerListCell;
import com.ixsatra.app.ui.cells.LocationListCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.SystemUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class JobCustomerDetailsFragment extends FANormalFragment {

    private Customer customer;
    private Job job;
    private Contact contact;
    private Location location;

    @Override
    protected String getTitle() {
        return "Customer";
    }

    @Override
    protected void saveEditors() {}

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();

        registerIntent(LocationsMapFragment.SingleLocationView.class,
                new FAReceiver.ActivitySpawner<LocationsMapFragment.SingleLocationView>(getFaActivity(),
                        SimpleMapActivity.class));
        registerIntent(LocationFormFragment.LocationEdit.class,
                new FAReceiver.ActivitySpawner<LocationFormFragment.LocationEdit>(this,
                        LocationFormActivity.class));

        // Logs the view before requesting history for the message's location. The outcome is
        // reported later through onEvent.
        registerIntent(JobHistoryFragment.LocationHistoryView.class, new FAReceiver<JobHistoryFragment.LocationHistoryView>() {
            @Override
            public void deliver(JobHistoryFragment.LocationHistoryView message) {
                AnalyticSingleton.INSTANCE.logEvent(Actions.VIEW_JOB_HISTORY_FROM_JOB_CUSTOMER);
                requestLocationHistory(message.getLocation());
            }
        });

        registerIntent(ContactFormFragment.ContactEdit.class,
                new FAReceiver.ActivitySpawner<ContactFormFragment.ContactEdit>(this, ContactFormActivity.class));
    }

    @Override
    protected void initFromArguments(Bundle arguments) {
        job = ParamUtils.getJobFromBundle(arguments);

        customer = arguments.getParcelable("customer");
        location = arguments.getParcelable("location");
        contact = arguments.getParcelable("contact");

        // When no customer argument is given, location, customer and contact all come from the
        // job, overriding any location or contact arguments. The customer stays null if the job
        // has no location.
        if (customer == null && job != null) {
            location = job.getLocation();
            if (location != null) {
                customer = location.getCustomer();
            }

            contact = job.getContact();
        }
    }

    @Override
    protected void onRefreshLayout() {
        super.onRefreshLayout();

        // Each record is re-fetched from the store chosen by its dirty flag so the rows show
        // current data. Customer and location are dereferenced, so both must be set by now; a
        // missing contact stays null.
        job = JobStoreFactory.createJobStore(job.isDirty())
                .findMatching(job);
        customer = CustomerStoreFactory.createCustomerStore(customer.isDirty())
                .findMatching(customer);
        location = LocationStoreFactory.createLocationStore(location.isDirty())
                .findMatching(location);
        contact = contact == null ? null :
                ContactStoreFactory.createContactStore(contact.isDirty())
                        .findMatching(contact);

        // A job no longer found in its store leaves nothing to show, so the screen backs out.
        if (job == null) {
            navigateBack();
        }
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        if (job == null) {
            navigateBack();
            return;
        }


        cells.clear();

        // info
        CustomerListCell customerRow = new CustomerListCell();
        customerRow.customer = customer;
        customerRow.hasContent = true;

        cells.add(customerRow);

        LocationListCell locationRow = new LocationListCell();
        locationRow.customer = customer;
        locationRow.location = location;
        // The location and contact rows become read-only when the job is locked for the current
        // user.
        locationRow.readOnly = job.isLockedForCurrentUser();

        cells.add(locationRow);

        if (contact != null) {
            ContactListCell contactRow = new ContactListCell();
            contactRow.customer = customer;
            contactRow.contact = contact;
            contactRow.locked = job.isLockedForCurrentUser();

            cells.add(contactRow);
        } else {
            // Without a contact, the third row is an empty-list message, so a screen with a job
            // always has three rows.
            cells.add(new SimpleMessageCell(R.string.empty_list_contact_message));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume, so the subscription lasts from the first
        // resume, through any pause, until destroy.
        EventBus.getDefault().unregister(this);
    }

    //EVENTBUS RECEIVER METHOD. DO NOT DELETE
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncService.SyncMessage message) {
        // Runs on the main thread. SYNC_DISMISS opens the jobs screen in history mode for this
        // location. The two history events both end in the error dialog, which uses a fixed
        // connectivity message when the device is offline.
        FAConstants.SYNC_EVENT event = message.event;
        if (event == FAConstants.SYNC_EVENT.SYNC_DISMISS) {
            hideProgress();
            Intent intent = new Intent(getFaActivity(), JobsActivity.class);
            intent.putExtra("is_history", true);
            intent.putExtra("location", location);
            getFaActivity().startActivity(intent);

        } else if (event == FAConstants.SYNC_EVENT.HISTORY_OF_LOCATION) {
            hideProgress();
            showHistoryError(message.text);

        } else if (event == FAConstants.SYNC_EVENT.HISTORY_ERROR) {
            hideProgress();
            if (!SystemUtils.isNetworkConnected()) {
                showHistoryError("Connectivity error during the history request for this location.");
            } else {
                showHistoryError(message.text);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered check keeps repeated resumes from registering twice, which EventBus
        // would reject.
        if (!EventBus.getDefault().isRegistered(this)) {
            /**Registering the EventBus*/
            EventBus.getDefault().register(this);
        }

        // A history request that finished while the fragment was away can leave the progress
        // indicator showing. It is hidden when no history load is still running.
        if (isProgressShowing() && !SyncService.historyLoading) {
            hideProgress();
        }
    }

    private void showHistoryError(String error) {
        // The error text reaches the dialog under the "error_message" argument.
        AssetFragment.AlertNoHistoryDialogFragment dialog = new AssetFragment.AlertNoHistoryDialogFragment();
        Bundle b = new Bundle();
        b.putString("error_message", error);
        dialog.setArguments(b);
        dialog.show(getFragmentManager(), "dialog");
    }

    private void navigateBack() {
        // The back press is deferred to the main looper and skipped if the fragment has detached
        // by the time it runs.
        Handler mainHandler = new Handler(getActivity().getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (getFaActivity() != null) {
                    getFaActivity().onBackPressed();
                }
            }
        };
        mainHandler.post(myRunnable);
    }
}
