/*
 * Form for creating a new asset or editing an existing one; the mode depends on whether the
 * fragment arguments contain an asset. initFromArguments builds the cells and keeps them in an
 * AutoSaveContainer, and populateCells lays them out. Save and next clicks arrive as broadcast
 * events; each validates the details cell and then broadcasts an AssetDetailsInputted to listeners
 * such as the hosting activity. In new mode a draft asset is built from a bundled template, given
 * every declared Asset custom field, and deleted again when the fragment is destroyed. Barcode
 * scanning and the custom-field picker run as child activities whose results return through
 * onActivityResult under request codes 80 and 21.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.CustomFieldsNewCell;
import com.ixsatra.app.ui.cells.FormAssetDetailsInputCell;
import com.ixsatra.app.ui.cells.FormTextInputCell;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.permissions.PermissionUtilsKt;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import kotlin.Unit;

public class AssetFormFragment extends FANormalFragment implements CustomFieldsNewCell.AddCustomFieldsInterface {
    /**
     * Holds the cells across re-initialisation; each cell is created only while its slot is still
     * null.
     */
    private final AssetFormCells cells = new AssetFormCells();

    /**
     * Must be registered before the fragment is created, hence in the constructor. Its result goes
     * to onCameraPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionRequestLauncher;

    /**
     * Set in initFromArguments: EDIT_ASSET when the arguments carry an asset, NEW_ASSET otherwise.
     */
    private AssetFormMode mode;

    /**
     * In edit mode this is the asset being edited; in new mode it is the draft built from the
     * template.
     */
    private Asset asset;

    private enum AssetFormMode {
        NEW_ASSET,
        EDIT_ASSET,
    }

    public AssetFormFragment() {
        super();
        this.permissionRequestLauncher = this.registerForActivityResult(new RequestPermission(), (isGranted) -> {
            this.onCameraPermissionResult(isGranted);
        });
        setAutoSaveContainer(cells);
    }

    /**
     * Carries the entered values as string extras. Custom fields and attachments travel as JSON
     * text and are parsed again by the getters.
     */
    public static class AssetDetailsInputted extends FAINTENT {
        public AssetDetailsInputted() {
        }

        public String getName() {
            return getStringExtra("NAME");
        }

        public String getDescription() {
            return getStringExtra("DESCRIPTION");
        }

        public String getMaintenanceNotes() {
            return getStringExtra("MAINTENANCENOTES");
        }

        public String getMake() {
            return getStringExtra("MAKE");
        }

        public String getManufacturer() {
            // This key is lowercase, unlike the others. The constructor writes the same key, so
            // the two must change together.
            return getStringExtra("manufacturer");
        }

        public String getManufacturerGuidelines() {
            return getStringExtra("MANUFACTURERGUIDELINES");
        }

        public String getModel() {
            return getStringExtra("MODEL");
        }

        public String getSerialNumber() {
            return getStringExtra("SERIALNUMBER");
        }

        public JSONArray getAttachments() {
            return JsonUtils.parseJsonArray(getStringExtra("ATTACHMENTS"));
        }

        public JSONArray getCustomFields() {
            return JsonUtils.parseJsonArray(getStringExtra("CUSTOMFIELDS"));
        }

        /**
         * Short form used by the save button. Description, notes, guidelines and attachments
         * extras are never set.
         */
        public AssetDetailsInputted(String name, String make, String manufacturer, String model, String serialNumber, JSONArray customFields) {
            putExtra("NAME", name);
            putExtra("MAKE", make);
            putExtra("manufacturer", manufacturer);
            putExtra("MODEL", model);
            putExtra("SERIALNUMBER", serialNumber);
            putExtra("CUSTOMFIELDS", customFields == null ? null : customFields.toString());
        }

        public AssetDetailsInputted(
                String name,
                String description,
                String maintenanceNotes,
                String make,
                String manufacturer,
                String manufacturerGuidelines,
                String model,
                String serialNumber,
                JSONArray customFields,
                JSONArray attachments
                                   ) {
            // Chains to the short form, then adds the free-text fields and attachments; a null
            // array is stored as a null extra.
            this(name, make, manufacturer, model, serialNumber, customFields);
            putExtra("DESCRIPTION", description);
            putExtra("MANUFACTURERGUIDELINES", manufacturerGuidelines);
            putExtra("MAINTENANCENOTES", maintenanceNotes);
            putExtra("CUSTOMFIELDS", customFields == null ? null : customFields.toString());
            putExtra("ATTACHMENTS", attachments == null ? null : attachments.toString());
        }

    }

    public static class AssetEditingCanceled extends FAINTENT {

    }

    public static class AssetDelete extends FAINTENT {
        public AssetDelete() {
        }

        public Asset getAsset() {
            return this.getParcelableExtra("asset");
        }

        public AssetDelete(Asset asset) {
            putExtra("asset", asset);
        }
    }

    public static class AssetFormSaveClicked extends FAINTENT {
        public AssetFormSaveClicked() {

        }
    }

    public static class AssetFormNextClicked extends FAINTENT {
        public AssetFormNextClicked() {

        }
    }

    public static class AssetEdit extends FAINTENT {
        public AssetEdit() {
        }

        /**
         * The extra key matches the one initFromArguments reads.
         */
        public AssetEdit(Asset asset) {
            putExtra("asset", asset);
        }
    }

    private FAReceiver<AssetFormFragment.AssetFormNextClicked> nextClickedReceiver = new FAReceiver<AssetFormFragment.AssetFormNextClicked>() {
        @Override
        public void deliver(AssetFormFragment.AssetFormNextClicked intent) {
            // Only the details cell is validated; the text and custom field cells are sent as they
            // are. Attachments always go out as an empty array.
            if (cells.assetDetailsCell.validate(AssetFormFragment.this.getFaActivity())) {
                new AssetDetailsInputted(
                        cells.assetDetailsCell.getName(),
                        cells.descriptionCell.getText(),
                        cells.serialNumberCell.getText(),
                        cells.assetDetailsCell.getMake(),
                        cells.assetDetailsCell.getManufacturer(),
                        cells.maintenanceCell.getText(),
                        cells.assetDetailsCell.getModel(),
                        cells.assetDetailsCell.getSerialNumber(),
                        cells.customFieldsCell.toJsonArray(),
                        new JSONArray()
                ).broadcast();
            }

        }
    };
    private FAReceiver<AssetFormFragment.AssetFormSaveClicked> saveClickedReceiver = new FAReceiver<AssetFormFragment.AssetFormSaveClicked>() {
        @Override
        public void deliver(AssetFormFragment.AssetFormSaveClicked intent) {

            // Uses the same validation, but the short constructor leaves out the free-text cells
            // entirely.
            if (cells.assetDetailsCell.validate(AssetFormFragment.this.getFaActivity())) {
                new AssetDetailsInputted(
                        cells.assetDetailsCell.getName(),
                        cells.assetDetailsCell.getMake(),
                        cells.assetDetailsCell.getManufacturer(),
                        cells.assetDetailsCell.getModel(),
                        cells.assetDetailsCell.getSerialNumber(),
                        cells.customFieldsCell.toJsonArray()
                ).broadcast();
            }

        }
    };

    /**
     * Receives the result of the launcher registered in the constructor. After a denial, the
     * permission-denied dialog appears only when the system would not show a rationale. Otherwise
     * nothing happens and the scanner stays closed.
     */
    private void onCameraPermissionResult(Boolean ok) {
        if (ok) {
            AssetFormFragment.this.openBarcodeScanner();
        } else {
            if (!AssetFormFragment.this.shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
                // The dialog callback leads to onCameraDenied, which does nothing. Returning null
                // satisfies the Kotlin Unit-returning function type.
                PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(this.requireContext(), () -> {
                    onCameraDenied();
                    return null;
                });
            }
        }
    }

    private Unit onBarcodePermissionResult(Boolean isGranted) {
        if (isGranted) {
            AssetFormFragment.this.openBarcodeScanner();
        }
        return null;
    }


    private static Unit onCameraDenied() {
        return null;
    }


    /**
     * Attaches the declarations named by the UUIDs to the asset and redraws the form. On a JSON or
     * invalid-instance failure, the user gets a toast, the error is recorded and logged, and the
     * layout is not refreshed.
     */
    private void addCustomFields(ArrayList<String> customFields) {
        try {
            CustomFieldUtils.saveFields(customFields, asset);
            this.onRefreshLayout();
        } catch (JSONException | CustomFieldInstance.CustomFieldInstanceInvalidException e) {
            Toast.makeText(this.getFaActivity(), R.string.custom_fields_invalid, Toast.LENGTH_SHORT).show();
            CrashReporting.recordException(e);
            Log.e("ExampleCo", e.getMessage());
        }
    }

    private void requestBarcodeScan(ScannerActivity.BarcodeScanToInput barcodeScanToInput) {
        // Both the launcher and this callback are handed to the helper; both grant paths end in
        // openBarcodeScanner.
        PermissionUtilsKt.INSTANCE.requestPermission(this.getContext(), "android.permission.CAMERA", this.permissionRequestLauncher,
                (isGranted) -> {
                    this.onBarcodePermissionResult(isGranted);
                    return null;
                });
    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        registerIntent(AssetFormFragment.AssetFormNextClicked.class, nextClickedReceiver);
        registerIntent(AssetFormFragment.AssetFormSaveClicked.class, saveClickedReceiver);
        // A barcode scan request starts with the camera permission check rather than opening the
        // scanner directly.
        registerIntent(ScannerActivity.BarcodeScanToInput.class, (intent) -> {
            this.requestBarcodeScan(intent);
        });
    }

    @Override
    protected void initFromArguments(Bundle arguments) {
        // A missing asset argument yields null, which selects new mode.
        asset = arguments.getParcelable("asset");

        if (asset != null) {
            mode = AssetFormMode.EDIT_ASSET;
        } else {
            mode = AssetFormMode.NEW_ASSET;
        }

        switch (mode) {
            case NEW_ASSET:
                // Cells are created only when missing, so values already typed into existing cells
                // survive a second call.
                if (cells.assetDetailsCell == null) {
                    cells.assetDetailsCell = new FormAssetDetailsInputCell();
                }
                if (cells.customFieldsCell == null) {
                    try {
                        if (asset == null) {
                            // The draft asset comes from the bundled asset.json template. It
                            // immediately receives every custom field declared for Asset,
                            // collected by UUID.
                            JSONObject assetTemplate = new JSONObject(this.readAssetTemplate());
                            asset = new Asset(assetTemplate);
                            var customFieldDeclarations = Entities.getInstance().getCustomFieldDeclarations("Asset");
                            ArrayList<String> customFieldDeclarationUuids = new ArrayList<>();
                            for (CustomFieldDeclaration customFieldDeclaration : customFieldDeclarations.values()) {
                                customFieldDeclarationUuids.add(customFieldDeclaration.getUuid());
                            }
                            addCustomFields(customFieldDeclarationUuids);
                        }
                        cells.customFieldsCell = new CustomFieldsNewCell(asset, true, true, this);
                    } catch (Exception e) {
                        CrashReporting.recordException(e);
                    }
                }
                if (cells.descriptionCell == null) {
                    FormTextInputCell descriptionCell = new FormTextInputCell();
                    // Each text cell starts with a placeholder string resource, allows up to 4096
                    // characters and opens expanded in long-text mode.
                    descriptionCell.text = this.getString(R.string.asset_no_description);
                    descriptionCell.compact = true;
                    descriptionCell.maxLength = 4096;
                    descriptionCell.expanded = true;
                    descriptionCell.longText = true;
                    cells.descriptionCell = descriptionCell;
                }
                if (cells.maintenanceCell == null) {
                    FormTextInputCell maintenanceCell = new FormTextInputCell();
                    maintenanceCell.text = this.getString(R.string.asset_no_guidelines);
                    maintenanceCell.compact = true;
                    maintenanceCell.maxLength = 4096;
                    maintenanceCell.expanded = true;
                    maintenanceCell.longText = true;
                    cells.maintenanceCell = maintenanceCell;
                }

                if (cells.serialNumberCell == null) {
                    FormTextInputCell serialNumberCell = new FormTextInputCell();
                    serialNumberCell.text = this.getString(R.string.asset_no_notes);
                    serialNumberCell.compact = true;
                    serialNumberCell.maxLength = 4096;
                    serialNumberCell.expanded = true;
                    serialNumberCell.longText = true;
                    // Only this cell shows a lock, and it starts unlocked.
                    serialNumberCell.hasLock = true;
                    serialNumberCell.locked = false;
                    cells.serialNumberCell = serialNumberCell;

                }
                break;
            // Edit mode needs only the details cell, prefilled from the asset, and the custom
            // fields cell. The text cells stay null and are not laid out.
            case EDIT_ASSET:
                if (cells.assetDetailsCell == null) {
                    cells.assetDetailsCell = new FormAssetDetailsInputCell(asset);
                }

                if (cells.customFieldsCell == null) {
                    cells.customFieldsCell = new CustomFieldsNewCell(asset, true, false, this);
                }

                break;
        }

    }

    /**
     * Loads the bundled template as UTF-8 text, sizing the buffer from available(). Returns null
     * when the file cannot be opened or read.
     */
    public String readAssetTemplate() {
        try {
            AssetManager assetManager = this.getFaActivity().getAssets();
            String fileName = "asset.json";
            InputStream is = assetManager.open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    void openBarcodeScanner() {
        Intent intent = new Intent(this.getFaActivity(), ScannerActivity.class);
        // Request code 80 routes the scanned value back through onActivityResult.
        startActivityForResult(intent, 80);
    }

    @Override
    protected void saveEditors() {

    }

    @Override
    protected void populateCells(List<Cell> cells) {
        // The order here is the display order: details, then custom fields, then, in new mode
        // only, the description, maintenance and serial-number text cells.
        cells.clear();
        cells.add(this.cells.assetDetailsCell);
        cells.add(this.cells.customFieldsCell);
        if (mode == AssetFormMode.NEW_ASSET) {
            cells.add(this.cells.descriptionCell);
            cells.add(this.cells.maintenanceCell);
            cells.add(this.cells.serialNumberCell);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and unknown codes go to the base class. Code 80 writes the barcode
        // extra into the serial number. Code 21 adds the picked custom field declarations, and a
        // result without the UUID list is ignored.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode != 21) {
            if (requestCode != 80) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                this.cells.assetDetailsCell.setSerialNumber(data.getStringExtra("barcode"));
            }
        } else {
            ArrayList<String> customFieldDeclarationUuids = data.getStringArrayListExtra("custom_field_declaration_uuids");
            if (customFieldDeclarationUuids == null) {
                return;
            }
            addCustomFields(customFieldDeclarationUuids);
        }
    }

    @Override
    public void onDestroy() {
        // The new-mode draft is deleted whenever the fragment is destroyed, whether or not the
        // form was saved; edit mode never deletes here.
        if (mode == AssetFormMode.NEW_ASSET && asset != null) {
            FaDataStores.getInstance().assetStore.deleteModel(this.asset, false);
        }

        super.onDestroy();
    }

    @Override
    public void onAddCustomField(Asset instance) {
        // Opens the picker for the given instance with request code 21 and custom transition
        // animations.
        Intent intent = new Intent(this.getFaActivity(), CustomFieldsAvailableActivity.class);
        intent.putExtra("instance_custom_field", instance);
        this.startActivityForResult(intent, 21);
        this.getFaActivity().overridePendingTransition(2130772063, 2130772064);
    }


    @Override
    protected String getTitle() {
        // Edit mode uses the asset name as the title, falling back to Asset when no asset is set.
        if (mode == AssetFormMode.EDIT_ASSET) {
            return asset == null ? "Asset" : asset.getName();
        } else {
            return this.getString(R.string.pick_customer_asset_new_title);
        }
    }

    /**
     * AutoSaveContainer subclass holding the five cells. The slots stay null until
     * initFromArguments fills the ones its mode needs.
     */
    private static class AssetFormCells extends AutoSaveContainer {
        private FormTextInputCell descriptionCell;
        private FormTextInputCell serialNumberCell;
        private FormTextInputCell maintenanceCell;
        private FormAssetDetailsInputCell assetDetailsCell;
        private CustomFieldsNewCell customFieldsCell;

    }
}
