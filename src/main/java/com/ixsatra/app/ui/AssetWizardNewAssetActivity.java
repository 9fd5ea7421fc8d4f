/*
 * Runs a wizard that creates a new asset. AssetFormFragment collects the details first, then a
 * customer, a location, an area and a contact are gathered in that order. Each FAReceiver stores
 * its event's value in the shared wizardState and calls the next step. The customer, location and
 * contact steps are skipped when initActivityState already loaded a value, but the area popup
 * always appears. Once the contact step finishes, the asset is built through the asset store and
 * returned to the caller as an AssetCreated result.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.Popup;

public class AssetWizardNewAssetActivity extends FASinglePaneActivity {

    /**
     * Registered through setAutoSaveContainer, so every step's result lives in one container
     * instead of in separate activity fields.
     */
    private static class AssetWizardData extends AutoSaveContainer {
        private Customer customer;
        private Location location;
        private AssetFormFragment.AssetDetailsInputted details;
        private Contact contact;
        private String area;
    }

    public static class AssetNew extends FAINTENT {
    }

    public static class AssetNewForCustomer extends FAINTENT {
        public AssetNewForCustomer() {
        }

        public AssetNewForCustomer(Customer customer) {
            putExtra("customer", customer);
        }
    }

    /**
     * Puts the customer of the job's location, that location and the job's contact into the extras
     * under the same keys initActivityState reads, so the matching pickers can be skipped.
     */
    public static class AssetNewForJob extends FAINTENT {
        public AssetNewForJob() {
        }

        public AssetNewForJob(Job job) {
            putExtra("job_uuid", Job.uuidOf(job));
            Location loc = job.getLocation();
            putExtra("customer", loc.getCustomer());
            putExtra("location", loc);
            putExtra("contact", job.getContact());
        }
    }

    /**
     * Result intent that carries the created asset under "asset", and getAsset reads it back from
     * there.
     */
    public static class AssetCreated extends FAINTENT {
        public AssetCreated() {
        }

        public AssetCreated(Asset asset) {
            putExtra("asset", asset);
        }

        public Asset getAsset() {
            return getParcelableExtra("asset");
        }
    }

    /**
     * Ties the area popup's result back to this wizard in onActivityResult.
     */
    final static private int REQUEST_CODE_ASSET_AREA = 72;

    private final AssetWizardData wizardState = new AssetWizardData();
    /**
     * First step: the details typed in the initial form are kept and the wizard moves on to the
     * customer.
     */
    private FAReceiver<AssetFormFragment.AssetDetailsInputted> detailsReceiver = new FAReceiver<>() {
        @Override
        public void deliver(AssetFormFragment.AssetDetailsInputted event) {
            wizardState.details = event;
            pickCustomer();
        }
    };
    private FAReceiver<CustomersFragment.CustomerPicked> customerReceiver = new FAReceiver<>() {
        @Override
        public void deliver(CustomersFragment.CustomerPicked event) {
            wizardState.customer = event.getCustomer();
            pickLocation();
        }
    };
    private FAReceiver<LocationsFragment.LocationPicked> locationReceiver = new FAReceiver<>() {
        @Override
        public void deliver(LocationsFragment.LocationPicked event) {
            wizardState.location = event.getLocation();
            showAreaDialog();
        }
    };
    private FAReceiver<AssetAreaInputted> areaReceiver = new FAReceiver<>() {
        @Override
        public void deliver(AssetAreaInputted event) {
            wizardState.area = event.getArea();
            pickContact();
        }
    };
    
    private FAReceiver<ContactsFragment.ContactPicked> contactReceiver = new FAReceiver<>() {
        @Override
        public void deliver(ContactsFragment.ContactPicked event) {
            wizardState.contact = event.getContact();
            createAsset();
        }
    };

    {
        // The instance initializer runs before any lifecycle callback, so the container is in
        // place before receivers fire or state is loaded.
        setAutoSaveContainer(wizardState);
    }
    
    /**
     * A customer already loaded from the extras, for example by AssetNewForCustomer or
     * AssetNewForJob, skips the picker and goes straight to the location.
     */
    private void pickCustomer() {
        if (wizardState.customer == null) {
            showFragment(new CustomersFragment(), new CustomersFragment.AssetNewCustomerPick());
        } else
            pickLocation();
    }

    private void pickLocation() {
        if (wizardState.location == null) {
            // The location list is filtered by the customer chosen in the previous step.
            showFragment(new LocationsFragment(), new LocationsFragment.AssetNewLocationPick(wizardState.customer));
        } else
            showAreaDialog();
    }

    /**
     * Never skipped: the area has no preset, so this popup runs even when the location came
     * preloaded.
     */
    private void showAreaDialog() {
        new Popup(R.array.asset_area_input)
                .showInputPopup(this, REQUEST_CODE_ASSET_AREA);
    }

    private void pickContact() {
        if (wizardState.contact == null) {
            showFragment(new ContactsFragment(), new ContactsFragment.AssetNewContactPick(wizardState.customer));
        } else
            createAsset();
    }

    /**
     * Reached only after detailsReceiver has run, so details is set here, while the contact may be
     * null if the picker delivered none. If the store returns null, a toast is shown and the
     * wizard stays open.
     */
    private void createAsset() {
        Asset asset = dataStores.assetStore.createAsset(wizardState.contact, wizardState.location,
                wizardState.details.getName(),
                wizardState.details.getDescription(),
                wizardState.details.getMaintenanceNotes(),
                wizardState.details.getMake(),
                wizardState.details.getManufacturer(),
                wizardState.details.getManufacturerGuidelines(),
                wizardState.details.getModel(),
                wizardState.details.getSerialNumber(),
                wizardState.area,
                wizardState.details.getCustomFields(),
                wizardState.details.getAttachments());
        if (asset == null)
            Toast.makeText(this, R.string.asset__create_error, Toast.LENGTH_LONG).show();
        else {
            setResult(RESULT_OK, new AssetCreated(asset));
            finish();
        }
    }

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(CustomersFragment.CustomerPicked.class, customerReceiver);
        registerReceiver(AssetFormFragment.AssetDetailsInputted.class, detailsReceiver);
        registerReceiver(LocationsFragment.LocationPicked.class, locationReceiver);
        registerReceiver(ContactsFragment.ContactPicked.class, contactReceiver);
        registerReceiver(AssetAreaInputted.class, areaReceiver);
    }

    @Override
    protected void initActivityState(Bundle savedState) {
        // Only these three values can be preset; details and area always come from the wizard's
        // own steps.
        wizardState.customer = savedState.getParcelable("customer");
        wizardState.location = savedState.getParcelable("location");
        wizardState.contact = savedState.getParcelable("contact");
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Any non-OK result is dropped here, before the switch, so super never sees it for any
        // request code.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case REQUEST_CODE_ASSET_AREA: {
                // Only a positive-button result becomes an AssetAreaInputted event, which
                // areaReceiver turns into the contact step; a dismissal leaves the wizard waiting
                // on the area.
                if (data.getBooleanExtra("alert_positive_action", false))
                    addPendingIntent(new AssetAreaInputted(data.getStringExtra("input_text")));
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void createInitialFragment() {
        // The launching intent is handed to the form fragment.
        showFragment(new AssetFormFragment(), getIntent());
    }

    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }
    
    /**
     * Event that carries the typed area under "asset_area".
     */
    public static class AssetAreaInputted extends FAINTENT {
        public AssetAreaInputted() {
        }

        public AssetAreaInputted(String area) {
            putExtra("asset_area", area);
        }
        
        public String getArea() {
            return getStringExtra("asset_area");
        }
    }
}
