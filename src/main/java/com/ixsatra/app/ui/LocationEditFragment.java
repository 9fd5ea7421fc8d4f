/*
 * Edit form for one location, hosted by an activity that must implement LocationEditListener. The
 * location comes from the "location" argument. After inflation, onViewCreated binds the views,
 * fills them from the location and loads the custom fields with auto-save off. Save runs
 * validateInputs and then saveChanges, which copies changed inputs onto the model and stores it
 * together with the custom fields. Delete checks the store's delete status and asks for
 * confirmation first. Each outcome reaches the host through onSaved, onDeleted or onCancel, and a
 * map picker can fill in the coordinates.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.ui.dialogs.AlertDialogFragment;
import com.ixsatra.app.ui.dialogs.ConfirmDialogFragment;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.CustomFieldsTableLayout;
import com.ixsatra.app.R;

import java.util.Locale;

/**
 * Fragment for editing a location
 */
public class LocationEditFragment extends Fragment implements View.OnClickListener {

    /**
     * Callbacks the host must implement; LocationEditActivity finishes on each of them with its
     * own result code.
     */
    interface LocationEditListener {
        void onCancel();

        void onSaved();

        void onDeleted();
    }

    /**
     * Only a confirmation deletes; cancelling the dialog leaves the form as it was.
     */
    ConfirmDialogFragment.ConfirmDialogListener deleteConfirmListener = new ConfirmDialogFragment.ConfirmDialogListener() {

        @Override
        public void onConfirmed(DialogFragment dialog) {
            deleteLocation();
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
        }
    };

    private View rootView;
    /**
     * Read by bindViews, so it must be non-null before the view is built; set to null after a
     * successful delete.
     */
    private Location location;
    private EditText nameInput;
    private EditText streetNameInput;
    private EditText localityInput;
    private EditText postcodeInput;
    private EditText regionInput;
    private EditText countryInput;
    private EditText latitudeInput;
    private EditText longitudeInput;
    private TextView latitudeLabel;
    private TextView longitudeLabel;
    private RelativeLayout coordinatesLayout;
    private SwitchCompat coordinatesSwitch;
    private CustomFieldsTableLayout customFieldsTable;

    private LocationEditListener listener;

    /**
     * Initializes the view components
     */
    protected void bindViews() {
        coordinatesSwitch = (SwitchCompat) rootView.findViewById(R.id.coordinates_switch);
        coordinatesLayout = (RelativeLayout) rootView.findViewById(R.id.coordinates_table);
        latitudeInput = (EditText) rootView.findViewById(R.id.latitude);
        longitudeInput = (EditText) rootView.findViewById(R.id.longitude);
        latitudeLabel = (TextView) rootView.findViewById(R.id.latitude_label);
        longitudeLabel = (TextView) rootView.findViewById(R.id.location_city_label);

        nameInput = (EditText) rootView.findViewById(R.id.store_name);
        streetNameInput = (EditText) rootView.findViewById(R.id.location_type);
        localityInput = (EditText) rootView.findViewById(R.id.location_address);
        postcodeInput = (EditText) rootView.findViewById(R.id.location_city);
        regionInput = (EditText) rootView.findViewById(R.id.location_region);
        countryInput = (EditText) rootView.findViewById(R.id.location_country);
        // Only an enabled flag changes the switch and panel here; otherwise both keep their layout
        // defaults until the user toggles.
        if (location.isUseLatLng()) {
            coordinatesSwitch.setChecked(true);
            setCoordinatesVisibility(View.VISIBLE);
        }

        // Attached after the initial setChecked, so restoring the saved state does not fire the
        // listener.
        coordinatesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                setCoordinatesVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

        // Custom fields
        customFieldsTable = (CustomFieldsTableLayout) rootView.findViewById(R.id.custom_fields);

        rootView.findViewById(R.id.save_button).setOnClickListener(this);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);

        rootView.findViewById(R.id.delete_button).setOnClickListener(this);
        rootView.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.delete_button).setOnClickListener(this);

        ImageButton locationButton = (ImageButton) rootView.findViewById(R.id.editPickLocationButton);
        locationButton.setOnClickListener(this::onPickLocationClick);
    }

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created, and throws if registration comes later.
     */
    private ActivityResultLauncher<Intent> locationPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onLocationPicked
    );

    private void onLocationPicked(ActivityResult result) {
        // A cancelled pick, or one with no data, changes nothing.
        if (result != null && result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            // A missing extra falls back to 0.
            double latitude = data.getDoubleExtra(LocationPickerActivity.latitudeExtra, 0);
            double longitude = data.getDoubleExtra(LocationPickerActivity.longitudeExtra, 0);
            // The picked values go onto the model at once, before Save is pressed.
            location.setLat(latitude);
            location.setLng(longitude);

            // Only the coordinate inputs are rewritten, so unsaved text typed into other fields
            // is kept.
            latitudeInput.setText(String.format(Locale.getDefault(), "%f", latitude));
            longitudeInput.setText(String.format(Locale.getDefault(), "%f", longitude));
        }
    }

    private void onPickLocationClick(View view) {
        launchLocationPicker();
    }

    private void launchLocationPicker() {
        Intent intent = new Intent(getActivity(), LocationPickerActivity.class);
        // The current coordinates go to the picker under the same extra keys it uses to return
        // them.
        intent.putExtra(LocationPickerActivity.latitudeExtra, location.getLat());
        intent.putExtra(LocationPickerActivity.longitudeExtra, location.getLng());
        locationPickerLauncher.launch(intent);
    }

    /**
     * Prepares the custom fields table
     */
    private void setupCustomFields() {
        // With auto-save off, custom field edits stay in the table until saveChanges calls
        // saveToStore, so Cancel drops them.
        customFieldsTable.setAutoSave(false);
        customFieldsTable.loadData(location, null, null, true);
    }

    /**
     * Populates the fields with location data
     */
    protected void populateFields() {
        nameInput.setText(location.getName());
        streetNameInput.setText(location.getStreetName());
        localityInput.setText(location.getLocality());
        postcodeInput.setText(location.getPostcode());
        regionInput.setText(location.getRegion());
        countryInput.setText(location.getCountry());

        // Missing coordinates give empty inputs; present ones use "%f", the same form saveChanges
        // compares against to detect an edit.
        latitudeInput.setText(location.getLat() != null ? String.format(Locale.getDefault(), "%f", location.getLat()) : "");
        longitudeInput.setText(location.getLng() != null ? String.format(Locale.getDefault(), "%f", location.getLng()) : "");
    }

    private void setCoordinatesVisibility(int visibility) {
        coordinatesLayout.setVisibility(visibility);
        // The labels work inversely to the panel: visible coordinates hide both labels, hidden
        // coordinates show them.
        latitudeLabel.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        longitudeLabel.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Called when the fragment attaches to the host Activity
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at attach time, before any button
            // can be pressed.
            listener = (LocationEditListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IContactEditListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_button:
                // Invalid input shows its alert inside validateInputs and stops here, so nothing
                // is saved and the screen stays open.
                if (validateInputs()) {
                    saveChanges();
                    if (listener != null) {
                        listener.onSaved();
                    }
                }
                break;
            case R.id.delete_button:
                // Delete goes through the status check and confirmation, not straight to the
                // store.
                requestDelete();
                break;
            case R.id.cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
        }
    }

    /**
     * Called when the fragment is being created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            location = args.getParcelable("location");
        }
    }

    /**
     * Called when the fragment is being displayed by the Activity
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view; its components are initialized in onViewCreated
        rootView = inflater.inflate(R.layout.fragment_location_edit, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeView();
    }

    /**
     * Validates the inputs
     *
     * @return true if the inputs are valid
     */
    protected boolean validateInputs() {
        // With coordinates on, only longitude and then latitude are checked; otherwise street name
        // and locality must be non-empty. A comma becomes a dot before parsing, so "51,5" is
        // accepted here.
        if (coordinatesSwitch.isChecked()) {
            // Empty and unparsable values raise the same alert, and the first failing field wins,
            // so a bad longitude hides any latitude problem.
            if (longitudeInput.getText().length() == 0) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.array.location_longitude_required);
                dialog.show(getFragmentManager(), "Alert");
                return false;
            }
            try {
                Double.parseDouble(longitudeInput.getText().toString().replace(",", "."));
            } catch (NumberFormatException e) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.array.location_longitude_required);
                dialog.show(getFragmentManager(), "Alert");
                return false;
            }

            if (latitudeInput.getText().length() == 0) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.array.location_latitude_required);
                dialog.show(getFragmentManager(), "Alert");
                return false;
            }
            try {
                Double.parseDouble(latitudeInput.getText().toString().replace(",", "."));
            } catch (NumberFormatException e) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.array.location_latitude_required);
                dialog.show(getFragmentManager(), "Alert");
                return false;
            }
        } else {
            // Street name and locality are required only with coordinates off; name, postcode,
            // region and country are never checked.
            if (streetNameInput.getText().length() == 0) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.array.location_address_required);
                dialog.show(getFragmentManager(), "Alert");
                return false;
            }
            if (localityInput.getText().length() == 0) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.array.location_type_required);
                dialog.show(getFragmentManager(), "Alert");
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes the location from store
     */
    protected void deleteLocation() {
        // The reference is cleared and the host told only when the store reports success;
        // otherwise the form stays open with no message.
        if (FaDataStores.getInstance().locationStore.delete(location)) {
            // Nullify the location reference
            location = null;
            if (listener != null) {
                listener.onDeleted();
            }
        }
    }

    /**
     * Prompts the user to confirm the delete request
     */
    protected void requestDelete() {
        // Only CAN_BE_DELETED leads to the confirm dialog; each listed refusal has its own alert,
        // and any other status gets the generic one.
        switch (FaDataStores.getInstance().locationStore.getDeleteStatus(location)) {
            default:
                AlertDialogFragment.newInstance(R.array.location_cannot_delete)
                        .show(getFragmentManager(), "Alert");
                break;
            case CANNOT_CUSTOMER_ONLY_LOCATION:
                AlertDialogFragment.newInstance(R.array.location_cannot_delete_customer_only)
                        .show(getFragmentManager(), "Alert");
                break;

            case CANNOT_USED_IN_JOB:
                AlertDialogFragment.newInstance(R.array.location_cannot_delete_used_in_job)
                        .show(getFragmentManager(), "Alert");
                break;

            case CANNOT_USED_IN_ASSET:
                AlertDialogFragment.newInstance(R.array.location_cannot_delete_used_in_asset)
                        .show(getFragmentManager(), "Alert");
                break;

            case CAN_BE_DELETED:
                ConfirmDialogFragment deleteConfirm = ConfirmDialogFragment
                        .newInstance(R.array.location_delete_confirm);
                deleteConfirm.setListener(deleteConfirmListener);
                deleteConfirm.show(getFragmentManager(), "Confirm");
                break;
        }
    }

    /**
     * Saves location data set in the UI components into the location spec and
     * stores it
     */
    protected void saveChanges() {
        // Each input is compared with the model, and the model is stored only if at least one
        // differs, custom fields included.
        boolean isDirty = false;

        String editedName = nameInput.getText().toString();
        if (!StringUtils.equalsNullSafe(location.getName(), editedName)) {
            location.setName(editedName);
            isDirty = true;
        }

        String editedStreetName = streetNameInput.getText().toString();
        if (!StringUtils.equalsNullSafe(location.getStreetName(), editedStreetName)) {
            location.setStreetName(editedStreetName);
            isDirty = true;
        }

        String editedLocality = localityInput.getText().toString();
        if (!StringUtils.equalsNullSafe(location.getLocality(), editedLocality)) {
            location.setLocality(editedLocality);
            isDirty = true;
        }

        String editedPostcode = postcodeInput.getText().toString();
        if (!StringUtils.equalsNullSafe(location.getPostcode(), editedPostcode)) {
            location.setPostcode(editedPostcode);
            isDirty = true;
        }

        String editedRegion = regionInput.getText().toString();
        if (!StringUtils.equalsNullSafe(location.getRegion(), editedRegion)) {
            location.setRegion(editedRegion);
            isDirty = true;
        }

        String editedCountry = countryInput.getText().toString();
        if (!StringUtils.equalsNullSafe(location.getCountry(), editedCountry)) {
            location.setCountry(editedCountry);
            isDirty = true;
        }

        // A blank input keeps the stored latitude. The text is compared with the model's value in
        // the "%f" form that populateFields shows, so an untouched field is not reparsed: a stored
        // 51.123456789 shows as "51.123457" and would otherwise be replaced by that rounded value.
        String editedLatitude = latitudeInput.getText().toString();
        if (!StringUtils.isBlank(editedLatitude) && !StringUtils.equalsNullSafe(String.format(
                Locale.getDefault(), "%f", location.getLat()), editedLatitude)) {
            try {
                // A decimal comma is accepted as in validateInputs, so "51,5" is stored as 51.5.
                Double lat = Double.parseDouble(editedLatitude.replace(",", "."));
                location.setLat(lat);
                isDirty = true;
            } catch (NumberFormatException e) {
                // An unparsable latitude blanks its input and leaves the model unchanged.
                latitudeInput.setText("");
            }
        }
        // Same rules as latitude, except that an unparsable longitude is skipped and its input is
        // kept.
        String editedLongitude = longitudeInput.getText().toString();
        if (!StringUtils.isBlank(editedLongitude) && !StringUtils.equalsNullSafe(String.format(
                Locale.getDefault(), "%f", location.getLng()), editedLongitude)) {
            try {
                Double lng = Double.parseDouble(editedLongitude.replace(",", "."));
                location.setLng(lng);
                isDirty = true;
            } catch (NumberFormatException e) {
            }
        }

        // The switch state becomes the model's useLatLng flag; turning it off keeps the stored
        // coordinates and only clears the flag.
        if (location.isUseLatLng() != coordinatesSwitch.isChecked()) {
            location.setUseLatLng(coordinatesSwitch.isChecked());
            isDirty = true;
        }
        // geocode runs on every save, whether anything changed or not.
        location.geocode();

        // With the non-short-circuit |, the table is asked for its state even when a field has
        // already changed.
        isDirty = isDirty | customFieldsTable.isDirty();

        if (isDirty) {
            // Custom fields are written before the location itself.
            customFieldsTable.saveToStore();
            FaDataStores.getInstance().locationStore.save(location);
        }
    }

    /**
     * Initializes the fragment view
     */
    protected void initializeView() {
        // The order matters: populateFields and setupCustomFields use the views that bindViews
        // looks up.
        bindViews();
        populateFields();
        setupCustomFields();
    }
}
