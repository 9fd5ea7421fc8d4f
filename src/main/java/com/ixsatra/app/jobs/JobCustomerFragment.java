/*
 * Keeps the selected job's location, that location's customer and the job's contact in fields, and
 * pushes them into three cards. onCreate loads the fields and onViewCreated binds the cards to
 * them. onDataChanged reloads both after a sync, or after an edit screen launched with request
 * code 99 returns. When no job is selected, the host activity is finished instead of showing the
 * cards.
 */
package com.ixsatra.app.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.base.BaseFragment;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.ContactCard;
import com.ixsatra.app.ui.CustomerCard;
import com.ixsatra.app.ui.LocationCard;
import com.ixsatra.app.utils.SyncUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Fragment used to display customer info when viewing a job
 *
 * This fragment holds a series of cards showing the customer, contact and location information
 * that relate to the selected Job.
 */
public final class JobCustomerFragment extends BaseFragment {

    /**
     * The customer comes from the location, not from the job, so a job without a location also
     * shows no customer.
     */
    private Customer customer;
    private Location location;
    private Contact contact;

    /**
     * Only bindCards sets these cards, so they stay null until the view exists, and onDataChanged
     * skips any card that is still null.
     */
    private CustomerCard customerCard;
    private LocationCard locationCard;
    private ContactCard contactCard;

    /**
     * Cleared in onDestroyView through clearCache.
     */
    private HashMap viewCache;

    public static final Companion companion = new Companion();

    /**
     * The values are assigned in the static block and exposed through the static getters and
     * Companion.
     */
    private static final String JOB_ID_ARG;
    private static final String LOCATION_UUID_ARG;


    public static final String getJobIdArg() {
        return JOB_ID_ARG;
    }

    public static final String getLocationUuidArg() {
        return LOCATION_UUID_ARG;
    }

    @Override
    public void onDataChanged() {
        // The selection is refreshed before the job is read, so the values below follow the latest
        // data.
        Selected.refresh();
        // If the job is no longer available, the screen closes instead of leaving stale cards on
        // display.
        if (getJob() == null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return;
        }

        Job job = getJob();
        Location jobLocation = null;
        if (job != null) {
            jobLocation = job.getLocation();
        }

        this.location = jobLocation;
        this.customer = jobLocation != null ? jobLocation.getCustomer() : null;
        job = this.getJob();
        Contact jobContact;
        if (job != null) {
            jobContact = job.getContact();
        } else {
            jobContact = null;
        }

        this.contact = jobContact;
        CustomerCard customerCard = this.customerCard;
        if (customerCard != null) {
            customerCard.setCustomer(this.customer);
        }

        LocationCard locationCard = this.locationCard;
        if (locationCard != null) {
            locationCard.setLocation(this.location);
        }

        ContactCard contactCard = this.contactCard;
        if (contactCard != null) {
            contactCard.setContact(this.contact);
        }
    }

    public final Contact getContact() {
        return this.contact;
    }

    public final Location getLocation() {
        return this.location;
    }

    /**
     * Does nothing until the fragment has a view. Each card is looked up by id, given its current
     * model and then configured. The customer card gets no action. The location card hides its
     * area and shows an Edit button that is enabled only when Location.canUpdate() allows it. The
     * contact card shows an Edit button.
     */
    public final void bindCards() {
        if (getView() != null) {
            View view = this.getView();
            CustomerCard customerCard;
            if (view != null) {

                customerCard = view.findViewById(R.id.customerCard);
            } else {

                customerCard = null;
            }

            this.customerCard = customerCard;
            customerCard = this.customerCard;
            if (customerCard != null) {

                customerCard.setCustomer(this.customer);
            }

            customerCard = this.customerCard;
            if (customerCard != null) {

                customerCard.setActionAvailable(false);
            }

            view = this.getView();

            LocationCard locationCard;
            ContactCard contactCard;
            if (view != null) {

                locationCard = view.findViewById(R.id.locationCard);
            } else {

                locationCard = null;
            }

            this.locationCard = locationCard;
            locationCard = this.locationCard;
            if (locationCard != null) {

                locationCard.setLocation(this.location);
            }

            locationCard = this.locationCard;
            if (locationCard != null) {

                locationCard.setLocationCardListener(this.locationCardListener);
            }

            locationCard = this.locationCard;
            if (locationCard != null) {

                locationCard.setAreaVisible(false);
            }

            locationCard = this.locationCard;
            if (locationCard != null) {

                locationCard.setActionButtonType(LocationCard.ActionButtonType.Edit);
            }

            locationCard = this.locationCard;
            if (locationCard != null) {

                locationCard.setActionButtonEnabled(Location.canUpdate());
            }

            view = this.getView();

            if (view != null) {

                contactCard = view.findViewById(R.id.contactCard);
            } else {

                contactCard = null;
            }

            this.contactCard = contactCard;
            contactCard = this.contactCard;
            if (contactCard != null) {

                contactCard.setContact(this.contact);
            }

            contactCard = this.contactCard;
            if (contactCard != null) {

                contactCard.setContactCardListener(this.contactCardListener);
            }

            contactCard = this.contactCard;
            if (contactCard != null) {

                contactCard.setActionButtonType(ContactCard.ActionButtonType.Edit);
            }

        }
    }

    private final LocationCard.LocationCardListener locationCardListener = (new LocationCard.LocationCardListener() {
        @Override
        public void onAreaChanged(String area) {
        }

        @Override
        public void onHistoryClick(View v) {
            // The history request goes to SyncService with the current location as an extra. It is
            // sent even when v is null; in that case only the snackbar is skipped.
            Intent historyIntent = new Intent(getContext(), SyncService.class);
            historyIntent.setAction("com.ixsatra.app.ACTION_HISTORY");
            historyIntent.putExtra("location", getLocation());
            SyncUtils.startIntentService(getContext(), historyIntent);
            if (v != null) {
                // -2 is Snackbar.LENGTH_INDEFINITE, so the message stays on screen until it is
                // dismissed. The snackbar is also passed to setSnackbar.
                Snackbar snackbar = Snackbar.make(v, "Retrieving History", -2);
                snackbar.show();
                JobCustomerFragment.this.setSnackbar(snackbar);
            }

        }

        @Override
        public void onActionClick(View v) {
            // Nothing opens without a context or a location. Request code 99 makes
            // onActivityResult reload the cards when the edit screen returns.
            Context context = getContext();
            if (context != null) {

                Location safeLocation = JobCustomerFragment.this.getLocation();
                if (safeLocation != null) {
                    String uuid = safeLocation.getUuid();

                    Intent intent = IntentGeneratorKt.locationEditIntent(context, uuid);
                    JobCustomerFragment.this.startActivityForResult(intent, 99);
                }
            }
        }
    });

    private final ContactCard.ContactCardListener contactCardListener = new ContactCard.ContactCardListener() {
        @Override
        public final void onSwapClick(View v) {
            // Opens the contact edit screen for the current contact, using the same request code
            // 99 so the cards reload on return.
            Context context = getContext();
            if (context != null) {

                Contact safeContact = JobCustomerFragment.this.getContact();
                if (safeContact != null) {
                    String uuid = safeContact.getUuid();

                    Intent intent = IntentGeneratorKt.contactEditIntent(context, uuid);
                    JobCustomerFragment.this.startActivityForResult(intent, 99);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is checked, so returning from an edit screen reloads the data even
        // when the edit was cancelled.
        switch(requestCode) {
            case 99:
                this.onDataChanged();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Performs the same loading as onDataChanged but without the refresh or the card updates,
        // because the cards do not exist yet.
        if (this.getJob() == null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }

        } else {
            Job job = this.getJob();
            Location jobLocation = null;
            if (job != null) {
                jobLocation = job.getLocation();
            }

            this.location = jobLocation;
            this.customer = jobLocation != null ? jobLocation.getCustomer() : null;
            job = this.getJob();
            Contact jobContact;
            if (job != null) {
                jobContact = job.getContact();
            } else {
                jobContact = null;
            }

            this.contact = jobContact;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_job_customer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Runs after inflation, so findViewById can find the cards declared in
        // fragment_job_customer.
        this.bindCards();
    }

    @Override
    public void onSyncSuccess() throws JSONException {
        super.onSyncSuccess();
        // Reloads after a sync so that the cards show the synced records.
        this.onDataChanged();
    }

    public void clearCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    static {
        // These are the keys returned by getJobIdArg, getLocationUuidArg and the Companion
        // getters.
        JOB_ID_ARG = "job_ID";
        LOCATION_UUID_ARG = "location_uuid";
    }

    public static final class Companion {
        public final String getJobIdKey() {
            return JobCustomerFragment.getJobIdArg();
        }

        public final String getLocationUuidKey() {
            return JobCustomerFragment.getLocationUuidArg();
        }

        private Companion() {
        }
    }
}
