/*
 * Edits an existing asset taken from the asset store, binding its text fields and a custom-fields
 * table to the inflated layout. onCreate resolves the asset from the "assetUuid" argument and
 * onCreateView inflates rootView. onViewCreated then binds the views, configures the table and the
 * add-field button, and fills the fields. That order matters because the binding and filling steps
 * read both rootView and asset. Save, cancel and delete taps go through onClick and end in the
 * AssetEditListener that the host must implement. Two child activities report back through
 * onActivityResult: a custom field declaration picker, and a barcode scanner that fills the serial
 * number.
 */
package com.ixsatra.app.assets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.ui.CustomFieldsAvailableActivity;
import com.ixsatra.app.ui.dialogs.AlertDialogFragment;
import com.ixsatra.app.ui.dialogs.ConfirmDialogFragment;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.widgets.CustomFieldsTableLayout;
import com.github.clans.fab.FloatingActionButton;
import com.ixsatra.app.R;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

import org.json.JSONException;

public class AssetEditFragment extends Fragment implements View.OnClickListener {

    /**
     * Runs deleteAsset only when the user confirms the dialog shown by confirmDelete; cancelling
     * leaves the asset untouched.
     */
    ConfirmDialogFragment.ConfirmDialogListener confirmListener = new ConfirmDialogFragment.ConfirmDialogListener() {
        @Override
        public void onConfirmed(DialogFragment dialog) {
            deleteAsset();
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
        }
    };
    TextView nameText;
    TextView serialNumberText;
    TextView makeText;
    TextView modelText;
    TextView manufacturerText;
    EditText descriptionEdit;
    EditText manufacturerNotesEdit;
    EditText maintenanceNotesEdit;
    AssetEditListener listener;
    Asset asset;
    View rootView;
    /**
     * Declaration UUIDs returned by the custom field picker; null until a picker result arrives.
     */
    ArrayList<String> customFieldUuids = null;
    CustomFieldsTableLayout customFieldsTable;
    com.github.clans.fab.FloatingActionButton fab;

    /**
     * The floating button opens CustomFieldsAvailableActivity with the asset as an extra, under
     * request code 21, which onActivityResult matches to reload the table. When canAddCustomFields
     * returns false, no click listener is attached. Reads rootView, so it must run after
     * onCreateView.
     */
    private void setupFab() {
        fab = (com.github.clans.fab.FloatingActionButton) rootView.findViewById(R.id.fab);
        if(canAddCustomFields())
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), CustomFieldsAvailableActivity.class);
                    i.putExtra("instance_custom_field", asset);
                    startActivityForResult(i, 21);
                    getActivity().overridePendingTransition(2130772063, 2130772064);
                }
            });
    }

    /**
     * Autosave is off, so table edits stay pending until saveChanges calls saveToStore; rows may
     * be deleted. populateFields and onActivityResult repeat the same loadData call.
     */
    private void setupCustomFields() {
        customFieldsTable.setAutoSave(false);
        customFieldsTable.setDeletionEnabled(true);
        customFieldsTable.loadData(asset, null, null, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child activity is ignored for every request code, including codes that would
        // otherwise reach super.
        if(resultCode != Activity.RESULT_OK)
            return;

        switch(requestCode)
        {
            case 21:
                // A picker result without this list leaves the table unchanged.
                customFieldUuids = data.getStringArrayListExtra("custom_field_declaration_uuids");
                if(customFieldUuids == null)
                    return;

                // Both failures are printed and reported to the user. The table is still reloaded
                // with whatever the asset holds afterwards.
                try {
                    CustomFieldUtils.updateModelFields(customFieldUuids, asset,false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.msg_error_updating_custom_fields, Toast.LENGTH_SHORT).show();
                } catch (CustomFieldInstance.CustomFieldInstanceInvalidException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.msg_error_updating_custom_fields, Toast.LENGTH_SHORT).show();
                }
                customFieldsTable.loadData(asset, null, null, true);
                break;

            // Scanner started from onClick under code 79. Only the view changes here; the asset
            // takes the value when saveChanges compares it.
            case 79:
                serialNumberText.setText(data.getStringExtra("barcode"));
                serialNumberText.invalidate();
                break;

            // Request codes not started by this fragment fall back to Fragment's own handling.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time means a host that lacks AssetEditListener is caught at once, not
        // on the first save or cancel.
        try {
            listener = (AssetEditListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement IContactEditListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                // Nothing is written unless validate passes. The listener then learns whether
                // anything changed, e.g. onSave(false) when every field matched the stored values.
                if (validate()) {
                    boolean updated = saveChanges();
                    if (this.listener != null) {
                        listener.onSave(updated);
                    }
                }
                break;
            case R.id.cancel:
                if (this.listener != null) {
                    listener.onCancel();
                }
                break;
            // Deletion always goes through confirmDelete, which also checks whether the asset is
            // in use.
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.barcode:
                startActivityForResult(new Intent(getContext(), ScannerActivity.class), 79);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, asset stays as it was. With arguments but no "assetUuid", the host
        // activity is finished instead of editing.
        Bundle args = getArguments();
        if (args != null) {
            String uuid = args.getString("assetUuid");
            if (uuid == null) {
                getActivity().finish();
                return;
            } else
                asset = FaDataStores.getInstance().assetStore.get(uuid);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_asset_edit, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
        // Keeps the soft keyboard hidden when the form first appears.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        populateFields();
    }

    /**
     * The only rule checked is a non-empty name. On failure, the dialog takes its title and
     * message from the first two entries of the asset_name_required array and returns false, so
     * onClick skips saving.
     */
    protected boolean validate() {
        boolean valid = true;
        if (nameText.getText().length() == 0) {
            // tell user Name is a required field
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    getActivity());
            String[] messages = getResources().getStringArray(R.array.asset_name_required);
            alertDialogBuilder
                    .setTitle(messages[0]).setMessage(messages[1]).setPositiveButton(
                    R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            return false;
        }

        return valid;
    }

    /**
     * The reference is cleared and the listener notified only when the store reports success; a
     * failed delete changes nothing.
     */
    protected void deleteAsset() {
        if (FaDataStores.getInstance().assetStore.delete(asset)) {
            asset = null;
            if (listener != null)
                listener.onDelete();
        }
    }

    /**
     * The confirm dialog appears only when the store says no activity uses the asset. Otherwise a
     * message-only alert is shown, so an asset in use cannot be deleted from here.
     */
    protected void confirmDelete() {
        ConfirmDialogFragment dialog = null;
        if (FaDataStores.getInstance().assetStore.isUnusedByActivity(asset)) {
            dialog = ConfirmDialogFragment.newInstance(R.array.asset_delete_confirm);
            dialog.setListener(confirmListener);
            dialog.show(getFragmentManager(), "Confirm");
        } else
            AlertDialogFragment.newInstance(R.array.asset_cannot_delete).show(getFragmentManager(), "Alert");
    }

    /**
     * Each view's text is compared with the asset's stored value; only differing values are set,
     * and updated records whether any changed. Example: if only the model changed from "X1" to
     * "X2", the model block sets it, updated becomes true, the table and asset are saved, and true
     * is returned. For every field but the name, a null stored value never equals the text, so it
     * counts as a change even against empty text.
     */
    protected boolean saveChanges() {
        boolean updated = false;
        String newValue = nameText.getText().toString();
        String oldValue = asset.getName();
        if (!oldValue.equals(newValue)) {
            asset.setName(newValue);
            updated = true;
        }

        newValue = makeText.getText().toString();
        oldValue = asset.getMake();
        if (!newValue.equals(oldValue)) {
            asset.setMake(newValue);
            updated = true;
        }

        newValue = modelText.getText().toString();
        oldValue = asset.getModel();
        if (!newValue.equals(oldValue)) {
            asset.setModel(newValue);
            updated = true;
        }

        newValue = serialNumberText.getText().toString();
        oldValue = asset.getSerialNumber();
        if (!newValue.equals(oldValue)) {
            asset.setSerialNumber(newValue);
            updated = true;
        }

        newValue = manufacturerText.getText().toString();
        oldValue = asset.getManufacturer();
        if (!newValue.equals(oldValue)) {
            asset.setManufacturer(newValue);
            updated = true;
        }

        newValue = descriptionEdit.getText().toString();
        oldValue = asset.getDescription();
        if (!newValue.equals(oldValue)) {
            asset.setDescription(newValue);
            updated = true;
        }

        newValue = manufacturerNotesEdit.getText().toString();
        oldValue = asset.getManufacturerNotes();
        if (!newValue.equals(oldValue)) {
            asset.setManufacturerNotes(newValue);
            updated = true;
        }

        newValue = maintenanceNotesEdit.getText().toString();
        oldValue = asset.getMaintenanceNotes();
        if (!newValue.equals(oldValue)) {
            asset.setMaintenanceNotes(newValue);
            updated = true;
        }

        // Custom field edits alone are enough to trigger a save when no text field changed.
        updated |= customFieldsTable.isDirty();
        if(updated) {
            // Pending table values are written before the asset itself is saved.
            customFieldsTable.saveToStore();

            FaDataStores.getInstance().assetStore.save(asset);
        }

        return updated;
    }

    /**
     * bindViews must come first because it assigns customFieldsTable, which setupCustomFields
     * uses.
     */
    protected void setupViews() {
        bindViews();
        setupCustomFields();
        setupFab();
    }

    protected void bindViews() {
        nameText = (TextView) rootView.findViewById(R.id.name);

        makeText = (TextView) rootView.findViewById(R.id.make);

        modelText = (TextView) rootView.findViewById(R.id.model);

        serialNumberText = (TextView) rootView.findViewById(R.id.serial_number);

        manufacturerText = (TextView) rootView.findViewById(R.id.manufacturer);

        descriptionEdit = (EditText) rootView.findViewById(R.id.description);

        manufacturerNotesEdit = (EditText) rootView.findViewById(R.id.manufacturer_notes);

        maintenanceNotesEdit = (EditText) rootView.findViewById(R.id.maintenance_notes);

        rootView.findViewById(R.id.save).setOnClickListener(this);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);

        View deleteBtn = rootView.findViewById(R.id.delete);
        // The delete button is shown and wired when the user holds delete permission for "Asset"
        // or FormHelper allows editing this asset. Otherwise it is hidden and gets no listener.
        if (Entities.getInstance().hasPermission("Asset", Entities.Permissions.DELETE, true) || FormHelper.canEditModel(asset)) {
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(this);
        } else
            deleteBtn.setVisibility(View.GONE);

        rootView.findViewById(R.id.barcode).setOnClickListener(this);

        // The header view is inside the included custom-field header layout, so its title is found
        // through headerLayout.
        customFieldsTable = rootView.findViewById(R.id.customFieldTable);
        LinearLayout headerLayout = (LinearLayout) rootView.findViewById(R.id.customFieldHeaderLayout);
        TextView customFieldHeaderTitle = (TextView) headerLayout.findViewById(R.id.header_title);
        customFieldHeaderTitle.setText(R.string.asset_custom_fields_header);
    }

    /**
     * Copies stored values into the views, then reloads the table with the same arguments that
     * setupCustomFields uses.
     */
    protected void populateFields() {
        nameText.setText(asset.getName());
        makeText.setText(asset.getMake());
        modelText.setText(asset.getModel());
        serialNumberText.setText(asset.getSerialNumber());
        manufacturerText.setText(asset.getManufacturer());
        descriptionEdit.setText(asset.getDescription());
        manufacturerNotesEdit.setText(asset.getManufacturerNotes());
        maintenanceNotesEdit.setText(asset.getMaintenanceNotes());

        customFieldsTable.loadData(asset, null, null, true);
    }

    /**
     * Returns true here; a subclass returning false leaves the add-field button without a click
     * handler.
     */
    protected boolean canAddCustomFields() { return true; }

    /**
     * Host callbacks; onAttach requires the context to implement them. onSave receives the result
     * of saveChanges.
     */
    interface AssetEditListener {
        void onCancel();

        void onSave(boolean updated);

        void onDelete();
    }
}
