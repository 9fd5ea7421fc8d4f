/*
 * Moves an asset off a job to a new location. The first step depends on a flag: it is a customer
 * picker when moving to another customer, otherwise a location list for the job's own customer.
 * The chosen location opens an area dialog, whose Continue button opens a contact picker. That
 * dialog fragment reads and writes the activity's wizardState through getWizardState. After a
 * contact is picked, any accomplished records for this job and asset require a confirmed popup
 * (request 74) before removeAssetFromJob updates the asset and job in one database transaction and
 * finishes with RESULT_OK.
 */
package com.ixsatra.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.stores.AccomplishedStoreFactory;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

public class AssetWizardRemoveFromJobActivity extends FASinglePaneActivity {
    /**
     * Holds the location and contact from the pickers and the area from
     * RemoveAssetFromJobDialogFragment.
     */
    private static class AssetRemovalData extends AutoSaveContainer {
        private Location location;
        private Contact contact;
        private String area;
    }

    private final AssetRemovalData wizardState = new AssetRemovalData();
    /**
     * Used only on the other-customer path: it turns the picked customer into a location list for
     * that customer.
     */
    private FAReceiver<CustomersFragment.CustomerPicked> customerReceiver = new FAReceiver<CustomersFragment.CustomerPicked>() {
        @Override
        public void deliver(CustomersFragment.CustomerPicked event) {
            showFragment(new LocationsFragment(), new LocationsFragment.AssetMoveLocationPick(event.getCustomer()));
        }
    };
    /**
     * Both values are loaded in initActivityState, and createInitialFragment needs them to choose
     * the first step.
     */
    private boolean movingToOtherCustomer;
    private Job job;
    /**
     * Stores the location, then shows the area dialog, which carries the flow on to the contact
     * picker.
     */
    private FAReceiver<LocationsFragment.LocationPicked> locationReceiver = new FAReceiver<>() {
        @Override
        public void deliver(LocationsFragment.LocationPicked event) {
            wizardState.location = event.getLocation();
            new RemoveAssetFromJobDialogFragment().show(getSupportFragmentManager(),
                    "");
        }
    };
    /**
     * The store is chosen by asset.isDirty(), and records are matched on the job's uuid and the
     * asset's uuid. For example, a count of 3 shows the confirmation popup, while 0 removes the
     * asset at once. The iterator is closed right after counting.
     */
    private FAReceiver<ContactsFragment.ContactPicked> contactReceiver = new FAReceiver<>() {
        @Override
        public void deliver(ContactsFragment.ContactPicked event) {
            wizardState.contact = event.getContact();
            Asset asset = getActivityArgs().getParcelable("asset");
            IResultIterator<Accomplished> accs = AccomplishedStoreFactory.createAccomplishedStore(asset.isDirty())
                    .findByJobAndCode(job.getUuid(), asset.getUuid());
            int count = accs.getCount();
            accs.close();
            if (count > 0) {
                new Popup(R.array.alert_asset_removal).showPopup(AssetWizardRemoveFromJobActivity.this, 74);
            } else {
                removeAssetFromJob();
            }
        }
    };

    {
        setAutoSaveContainer(wizardState);
    }

    /**
     * Every save runs inside one transaction, and res becomes false if any save returns false. The
     * changes are committed only when res is still true.
     */
    private void removeAssetFromJob() {
        Asset asset = getActivityArgs().getParcelable("asset");
        SQLiteDatabase db = FAApplication.getDatabase();
        db.beginTransaction();
        try {
            boolean res = true;
            // A null contact clears the asset's contact reference, but a location is required
            // because getUuid is called on it.
            asset.setContactRef(wizardState.contact == null ? null : wizardState.contact.getUuid());
            asset.setLocationRef(wizardState.location.getUuid());
            asset.setArea(wizardState.area);
            res &= FaDataStores.getInstance().assetStore.save(asset);
            // The job's asset reference is cleared and the job saved only when it names this
            // asset; a blank or different reference is left unchanged.
            if (!StringUtils.isBlank(job.getAssetRef()) && job.getAssetRef().equals(asset.getUuid())) {
                job.setAssetRef(null);
                res &= FaDataStores.getInstance().jobStore.save(job);
            }

            // The job's accomplished records for this asset are deleted on both paths, whether or
            // not the confirmation popup was shown.
            FaDataStores.getInstance().accomplishedStore.deleteForJobAsset(job, asset);
            
            finishWithResult();
            if (res) {
                db.setTransactionSuccessful();
                // Logging happens only on the committing path.
                LogentriesUtils.logAsset(asset, job, null, 2);
            }
        } finally {
            // In finally, endTransaction rolls back unless setTransactionSuccessful was called,
            // which also covers an exception thrown by a save.
            db.endTransaction();
        }
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(LocationsFragment.LocationPicked.class, locationReceiver);
        registerReceiver(CustomersFragment.CustomerPicked.class, customerReceiver);
        registerReceiver(ContactsFragment.ContactPicked.class, contactReceiver);
    }

    @Override
    protected void initActivityState(Bundle savedState) {
        movingToOtherCustomer = savedState.getBoolean("asset_move_to_other_customer", false);
        job = ParamUtils.getJobFromBundle(savedState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results go to super. OK results with an unknown request code are ignored, and a
        // null intent counts as a negative answer.
        switch (resultCode) {
            case RESULT_OK:
                boolean positive = data != null ? data.getBooleanExtra(
                        "alert_positive_action", false) : false;

                switch (requestCode) {
                    case 74:
                        if (positive)
                            removeAssetFromJob();
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void createInitialFragment() {
        // When the job has no location, the exception is only logged and no fragment is shown, on
        // either path.
        Location loc = job.getLocation();
        if (!movingToOtherCustomer) {
            if (loc != null) {
                showFragment(new LocationsFragment(), new LocationsFragment.AssetMoveLocationPick(
                        loc.getCustomer()));
            } else {
                CrashReporting.logException(new LocationIsNullException(
                        "Location is null while trying to move asset!"));
            }
        } else {
            if (loc != null) {
                showFragment(new CustomersFragment(),
                        new CustomersFragment.AssetMoveCustomerPick());
            } else {
                CrashReporting.logException(new LocationIsNullException(
                        "Location is null while trying to move asset!"));
            }
        }
    }

    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }

    /**
     * The dialog fragment casts its activity to this class and uses this getter to share the same
     * wizardState.
     */
    public AssetWizardRemoveFromJobActivity.AssetRemovalData getWizardState() {
        return wizardState;
    }
    
    /**
     * Asks for the asset's new area and, on Continue, moves the wizard on to the contact step.
     */
    public static class RemoveAssetFromJobDialogFragment extends DialogFragment {
        EditText inputField;
        AssetWizardRemoveFromJobActivity.AssetRemovalData wizardState;

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            // Keep the typed area text across recreation.
            savedInstanceState
                    .putString("newAssetAreaText", inputField.getText().toString());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            wizardState = ((AssetWizardRemoveFromJobActivity) getActivity())
                    .getWizardState();
            inputField = new EditText(getActivity());
            // Typed text is restored only when it is non-empty.
            if (savedInstanceState != null
                    && savedInstanceState.getString("newAssetAreaText").length() > 0) {
                inputField.setText(savedInstanceState.getString("newAssetAreaText"));
            }

            // Posting puts the focus and keyboard request in the view's message queue instead of
            // running it during dialog creation.
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    inputField.requestFocusFromTouch();
                    InputMethodManager lManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    lManager.showSoftInput(inputField, 0);
                }
            });

            AlertDialog.Builder rAlert = new AlertDialog.Builder(getActivity());
            rAlert.setTitle(R.string.alert__asset_area);
            rAlert.setView(inputField);
            rAlert.setPositiveButton(R.string.continue_btn_text,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // The area is saved before the picker opens, because the contact step
                            // reads wizardState.area later in removeAssetFromJob.
                            wizardState.area = inputField.getText().toString();
                            ((FASinglePaneActivity) getActivity()).showFragment(
                                    new ContactsFragment(),
                                    new ContactsFragment.AssetMoveContactPick(wizardState.location.getCustomer()));
                        }
                    });
            // Cancel only dismisses the dialog, so no contact step follows.
            rAlert.setNegativeButton(R.string.dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                        }
                    });
            return rAlert.create();
        }
    }
    
    /**
     * Passed to CrashReporting when the job has no location.
     */
    public static class LocationIsNullException extends Exception {
        public LocationIsNullException(String detailMessage) {
            super(detailMessage);
        }
    }
}
