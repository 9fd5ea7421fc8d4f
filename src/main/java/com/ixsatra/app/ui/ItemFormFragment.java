/*
 * Drives a form for creating a new item or editing an existing one, shown as a single
 * FormItemDetailsInputCell. initFromArguments picks edit mode when the arguments hold an item, and
 * it builds the cell. The cell's save, delete and barcode messages are handled by receivers
 * registered here. Saving checks the name, writes through dataStores.itemStore and broadcasts
 * ItemCreated or ItemEdited. Deleting asks for confirmation through a popup whose answer comes
 * back in onActivityResult, and barcode scanning first gets camera permission, then starts
 * ScannerActivity and writes the scanned code into the description.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.FormItemDetailsInputCell;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.permissions.PermissionUtilsKt;

import java.math.BigDecimal;
import java.util.List;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

import org.json.JSONArray;

import kotlin.Unit;

public class ItemFormFragment extends FANormalFragment {






    public static class ItemCreated extends FAINTENT {

        public ItemCreated(){

        }

        /**
         * Reads the item put in by the one-argument constructor.
         */
        public Item getItem() {
            return getParcelableExtra("item");
        }



        public ItemCreated(Item item) {
            putExtra("item", item);
        }

    }

    public static class ItemEdited extends FAINTENT {

        public ItemEdited(){

        }

        public ItemEdited(Item item) {
            putExtra("item", item);
        }

    }

    public static class ItemFormCanceled extends FAINTENT {

    }

    public static class ItemDeleted extends FAINTENT {

    }

    /**
     * Sent with the item to edit; ItemFragment reacts by launching ItemFormActivity with it.
     */
    public static class ItemEdit extends FAINTENT {
        public ItemEdit() {}
        public ItemEdit(Item item) {
            putExtra("item", item);
        }
    }

    private enum FormMode {
        NEW_ITEM, EDIT_ITEM
    }


    /**
     * Holds the form cell so it outlives a single initFromArguments call; the constructor hands it
     * to the base class as its auto-save container.
     */
    private static class ItemDetailsHolder extends AutoSaveContainer{
        private FormItemDetailsInputCell cell;
    }

    private final ActivityResultLauncher<String> cameraPermissionLauncher;

    private final ItemDetailsHolder detailsHolder = new ItemDetailsHolder();

    public ItemFormFragment() {
        // AndroidX requires result launchers to be registered before the fragment is created, and
        // registering in the constructor guarantees that.
        cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> onCameraPermissionResult(granted)
        );
        setAutoSaveContainer(detailsHolder);
    }

    private void onCameraPermissionResult(Boolean granted) {
        if (granted) {
            launchBarcodeScanner();
        } else {
            // After a denial, false here means the system will not ask again, so a dialog is shown
            // instead; otherwise nothing more is shown.
            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(
                    requireContext(),
                    () -> (Unit) null
                );
            }
        }
    }

    private FormMode mode;
    private Item item;


    /**
     * Only an item opened for editing can be deleted; a new-item form returns false. On success
     * item becomes null, which getTitle then shows as Item.
     */
    private boolean deleteEditedItem() {
        boolean deleted = false;
        if (mode == FormMode.EDIT_ITEM) {
            deleted = dataStores.itemStore.delete(item);
            if (deleted) {
                item = null;
            }
        }
        return deleted;
    }

    private Item saveItem(String name, String description, String partnumber, BigDecimal price, BigDecimal cost, boolean taxable, int salesTax1, int salesTax2, JSONArray customFields, boolean archived) {
        // A new item takes whatever createItem returns, so item holds the stored object for the
        // later ItemCreated broadcast.
        if (mode == FormMode.NEW_ITEM) {
            item = dataStores.itemStore.createItem(name, description, partnumber, price, cost, taxable, salesTax1, salesTax2, customFields, archived);
            return item;
        }
        // Edits are applied to the held item before saving, so its fields stay changed in memory
        // even when save returns false.
        item.setName(name);
        item.setDescription(description);
        item.setUnitPrice(price);
        item.setUnitCost(cost);
        item.setPartNumber(partnumber);
        item.setTaxable(taxable);
        item.setTaxIndex1(salesTax1);
        item.setTaxIndex2(salesTax2);
        item.setCustomFields(customFields);
        item.setArchived(archived);

        return dataStores.itemStore.save(item) ? item : null;
    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        registerIntent(FormItemDetailsInputCell.ItemDetailsSave.class, new FAReceiver<FormItemDetailsInputCell.ItemDetailsSave>() {
            @Override
            public void deliver(FormItemDetailsInputCell.ItemDetailsSave message) {
                // An invalid name ends the handling here, with no popup from this receiver.
                if (!detailsHolder.cell.validateName(getFaActivity())) {
                    return;
                }
                boolean canSave = true;
                String name = detailsHolder.cell.getName();
                // The uniqueness lookup runs for every new item and for an edit that renames.
                // Keeping Bolt as Bolt skips it, while renaming Bolt to Nut when another Nut
                // exists shows a popup and saves nothing. The comparison is case-sensitive.
                if (mode != FormMode.EDIT_ITEM || !item.getName().equals(name)) {
                    if (dataStores.itemStore.existsByColumn("name", name)) {
                        new Popup(R.array.item_name_not_unique).broadcast();
                        canSave = false;
                    }
                }

                if (canSave) {
                    // New items get no custom fields and are not archived. Edits keep the item's
                    // existing custom fields and archived flag, since the cell supplies neither.
                    if (saveItem(
                        name,
                        detailsHolder.cell.getDescription(),
                        detailsHolder.cell.getCode(),
                        detailsHolder.cell.getUnitPrice(),
                        detailsHolder.cell.getUnitCost(),
                        detailsHolder.cell.isTaxable(),
                        detailsHolder.cell.getFirstTaxId(),
                        detailsHolder.cell.getSecondTaxId(),
                        mode == FormMode.EDIT_ITEM ? item.getCustomFields() : null,
                        mode == FormMode.EDIT_ITEM && item.getArchived()
                    ) == null) {
                        new Popup(R.array.item_save_failed).broadcast();
                    } else {
                        // ItemFormActivity and ItemFragment both register receivers for these
                        // messages.
                        if (mode == FormMode.NEW_ITEM) {
                            new ItemCreated(item).broadcast();
                        } else {
                            new ItemEdited(item).broadcast();
                        }
                    }
                }
            }
        });


        registerIntent(FormItemDetailsInputCell.ItemDetailsDelete.class, new FAReceiver<FormItemDetailsInputCell.ItemDetailsDelete>() {
            @Override
            public void deliver(FormItemDetailsInputCell.ItemDetailsDelete message) {
                // Items still in use are refused outright. Otherwise the confirm popup answers
                // through onActivityResult with request code 35.
                if (!dataStores.itemStore.isUnused(item)) {
                    new Popup(R.array.item_cannot_delete).broadcast();
                } else {
                    new Popup(R.array.item_delete_confirm).showPopupFromFragment(ItemFormFragment.this, 35);
                }
            }
        });

        registerIntent(ScannerActivity.BarcodeScanToInput.class, new FAReceiver<ScannerActivity.BarcodeScanToInput>() {

            @Override
            public void deliver(ScannerActivity.BarcodeScanToInput message) {
                // The permission launcher's result handler and this callback both start the
                // scanner when permission is granted.
                PermissionUtilsKt.INSTANCE.requestPermission(
                    getContext(),
                    android.Manifest.permission.CAMERA,
                    cameraPermissionLauncher,
                    granted -> {
                        if (granted) {
                            launchBarcodeScanner();
                        }
                        return (Unit) null;
                    }
                );
            }
        });
    }

    @Override protected void initFromArguments(final Bundle bundle) {
        // An item in the arguments means edit mode; none means a new item.
        item = bundle.getParcelable("item");
        if (item != null) {
            mode = FormMode.EDIT_ITEM;
        } else {
            mode = FormMode.NEW_ITEM;
        }

        // The cell is built only once, so later calls keep the same cell and whatever the user
        // typed into it.
        if (detailsHolder.cell == null) {
            detailsHolder.cell = new FormItemDetailsInputCell(item);
        }
    }

    @Override protected void saveEditors() { }

    void launchBarcodeScanner() {
        Intent i = new Intent(getActivity(), ScannerActivity.class);
        // Request code 80 matches the barcode branch in onActivityResult.
        startActivityForResult(i, 80);
    }



    @Override
    protected void populateCells(List<Cell> cells) {

        // The list is rebuilt from scratch and holds just the one form cell.
        cells.clear();

        cells.add(detailsHolder.cell);
    }




    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All non-OK results go to the base class.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 35:
                    // The item is deleted only when the popup reports its positive action, and
                    // ItemDeleted is queued rather than broadcast after a successful delete.
                    if (data.getBooleanExtra("alert_positive_action", false)) {
                        if (deleteEditedItem()) {
                            queueIntent(new ItemDeleted());
                        }
                    }
                    break;
                case 80:
                    // The scanned barcode goes into the cell's description field.
                    detailsHolder.cell.setDescription(data.getStringExtra("barcode"));
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override protected String getTitle() {
        // After a delete, mode stays EDIT_ITEM while item is null, so the fixed title Item is
        // used.
        if (mode==ItemFormFragment.FormMode.EDIT_ITEM) {
            if (item == null) {
                return "Item";
            } else {
                return item.getName();
            }
        } else {
            return getString(R.string.item_new_title);
        }
    }


}
