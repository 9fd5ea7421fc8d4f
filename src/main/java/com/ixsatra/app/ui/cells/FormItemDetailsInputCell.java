package com.ixsatra.app.ui.cells;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.ItemFormFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.CheckedChangeWatcher;
import com.ixsatra.app.utils.DecimalUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.Taxes;
import com.ixsatra.app.utils.TextChangeWatcher;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

/**
 * Contains fields for input matching Item, for either create or edit item forms.
 */
public class FormItemDetailsInputCell extends EditCell {
    private Item item;
    private ROLE role;
    /**
     * NEW_ITEM when built from a null item, EDIT_ITEM otherwise. It decides whether Delete and the
     * tax rows can appear.
     */
    private enum ROLE { NEW_ITEM, EDIT_ITEM }

    /**
     * Validates the name field of the item. Displays a {@link com.ixsatra.app.utils.Popup alert} if false.
     *
     * @return false if the item name is blank.
     */
    public boolean validateName(Activity activity) {
        if (StringUtils.isBlank(getTextOrNull(R.id.name))) {
            new Popup(R.string.msg_please_fill_required_fields).broadcast();
            return false;
        }
        return true;
    }

    /** Gets the code that was input into the EditText for this item. */
    public String getCode() {
        return getTextOrNull(R.id.code);
    }

    /** Gets the name that was input into the EditText for this item. */
    public String getName() {
        return getTextOrNull(R.id.name);
    }

    /** Gets the description that was input into the EditText for this item. */
    public String getDescription() {
        return getTextOrNull(R.id.description);
    }

    /** Gets the first tax ID that was chosen in the spinner for this item. */
    public int getFirstTaxId() {
        // Other tax types have no tax per item
        int taxType = FAApplication.getSettings().getTaxSystem();
        // The text stored under item_tax is used as a key into the label map. A text that matches
        // no label, such as the new item's "none" text, answers 0, as does any other tax type.
        if (taxType == 1
                || taxType == 3
                || taxType == 4
                || taxType == 5) {
            Integer taxId = Taxes.getTaxLabelMap().get(getTextOrNull(R.id.item_tax));
            return taxId != null ? taxId : 0;
        }
        else return 0;
    }

    /** Gets the second tax ID that was chosen in the spinner for this item. */
    public int getSecondTaxId() {
        // Other tax types have no tax per item
        int taxType = FAApplication.getSettings().getTaxSystem();
        // Same rule as getFirstTaxId, applied to item_second_tax.
        if (taxType == 1
                || taxType == 3
                || taxType == 4
                || taxType == 5) {
            Integer taxId = Taxes.getTaxLabelMap().get(getTextOrNull(R.id.item_second_tax));
            return taxId != null ? taxId : 0;
        }
        else return 0;
    }

    /** Gets the unit cost that was input into the EditText for this item. */
    public BigDecimal getUnitCost() {
        // Falls back to BigDecimal.ZERO, the default handed to parseOrDefault.
        return DecimalUtils.parseOrDefault(
                getTextOrNull(R.id.unit_cost), BigDecimal.ZERO);
    }

    /** Gets the unit price that was input into the EditText for this item. */
    public BigDecimal getUnitPrice() {
        // Falls back to BigDecimal.ZERO, like getUnitCost.
        return DecimalUtils.parseOrDefault(
                getTextOrNull(R.id.unit_price), BigDecimal.ZERO);
    }

    public boolean isTaxable() {
        // Reads the stored "true" or "false" string. Null or any other text reads as false.
        return Boolean.valueOf(getTextOrNull(R.id.item_taxable)).booleanValue();
    }

    public void setDescription(String description) {
        setText(R.id.description, description);
    }

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    /**
     * Reads the role after the parent's state, in the order writeToParcel writes it. The item is
     * not parcelled, so it is null after a restore.
     */
    private FormItemDetailsInputCell(Parcel in) {
        super(in);
        role = ROLE.valueOf(in.readString());
    }

    public static class ItemDetailsDelete extends FAINTENT {}
    public static class ItemDetailsSave extends FAINTENT {}


    public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
        @Override
        public FormItemDetailsInputCell createFromParcel(Parcel in) {
            return new FormItemDetailsInputCell(in);
        }

        @Override
        public FormItemDetailsInputCell[] newArray(int size) {
            return new FormItemDetailsInputCell[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Written after the parent's state so the Parcel constructor can read it last.
        parcel.writeString(role.name());
    }

    public FormItemDetailsInputCell() {
        super();
    }

    /**
     * Creates the cell for a new item when item is null, otherwise fills its values from the given item.
     *
     * @param item the item to edit, or null for a new item.
     */
    public FormItemDetailsInputCell(Item item) {
        super();
        if (item == null) {
            role = ROLE.NEW_ITEM;
            Resources resources = FAApplication.getAppContext().getResources();
            // Both tax slots start at the "none" label, so a new item has no tax until one is
            // chosen.
            String defaultTax = resources.getString(R.string.item_none);
            setText(R.id.item_tax, defaultTax);
            setText(R.id.item_second_tax, defaultTax);
        } else {
            role = ROLE.EDIT_ITEM;
            setText(R.id.name, item.getName());
            setText(R.id.code, item.getPartNumber());
            setText(R.id.description, item.getDescription());
            BigDecimal retailPrice = item.getUnitPrice();
            // A missing price is stored as null. The view reads it back with getTextOrEmpty, so
            // the field shows empty.
            setText(R.id.unit_price, retailPrice != null ? retailPrice.toString() : null);
            BigDecimal costPrice = item.getUnitCost();
            setText(R.id.unit_cost, costPrice != null ? costPrice.toString() : null);
            // Stored as "true" or "false" so that isTaxable and onCellBound can read it back with
            // Boolean.valueOf.
            setText(R.id.item_taxable, String.valueOf(item.isTaxable()));
            setText(R.id.item_tax, taxLabelFor(item.getTaxIndex1()));
            setText(R.id.item_second_tax, taxLabelFor(item.getTaxIndex2()));
        }
        // Kept for the delete permission check in the view. It stays null for a new item.
        this.item = item;
    }

    private static String taxLabelFor(int taxIndex) {
        for (Map.Entry<String, Integer> entry : Taxes.getTaxLabelMap().entrySet())
            if (entry.getValue().equals(taxIndex)) return entry.getKey();
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.job_form_item_details_input;
    }

    public static class FormItemDetailsInputCellView extends CellView<FormItemDetailsInputCell> {
        private EditText nameField, codeField, descriptionField, unitPriceField, unitCostField;
        private Spinner firstTaxSpinner, secondTaxSpinner;
        private CheckedTextView taxableCheck;
        private View saveButton, cancelButton, deleteButton, scanButton, taxRowFirst, taxRowSecond;

        public FormItemDetailsInputCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        private void populateTaxSpinner(Spinner spinner) {
            List<String> labels = Taxes.getTaxRateLabels();

            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }

        private void storeSelection(Spinner spinner, final int id) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                    cell.setText(id, (String) parent.getItemAtPosition(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        /**
         * Selects the first adapter entry equal to value. With no match, or a null value, the
         * current selection is left as it is.
         */
        public static void selectSpinnerValue(Spinner spinner, String value) {
            ArrayAdapter<String> mySpinnerArrayAdapter = (ArrayAdapter<String>) spinner.getAdapter();

            for (int i = 0; i < mySpinnerArrayAdapter.getCount(); i++) {
                if (mySpinnerArrayAdapter.getItem(i).equals(value)) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }

        @Override
        protected void onCreateViews() {
            nameField = (EditText) findView(R.id.name);
            codeField = (EditText) findView(R.id.code);
            descriptionField = (EditText) findView(R.id.description);
            unitPriceField = (EditText) findView(R.id.unit_price);
            unitCostField = (EditText) findView(R.id.unit_cost);
            taxableCheck = (CheckedTextView) findView(R.id.item_taxable);
            taxRowFirst = findView(R.id.item_tax_row);
            taxRowSecond = findView(R.id.item_second_tax_row);
            firstTaxSpinner = (Spinner) findView(R.id.item_tax);
            secondTaxSpinner = (Spinner) findView(R.id.item_second_tax);
            saveButton = findView(R.id.save_button);
            cancelButton = findView(R.id.cancel_button);
            deleteButton = findView(R.id.delete_button);
            scanButton = findView(R.id.barcode_scanner);
        }

        private boolean firstBind = true;

        @Override
        protected void onCellBound() {
            nameField.setText(cell.getTextOrEmpty(R.id.name));
            codeField.setText(cell.getTextOrEmpty(R.id.code));
            descriptionField.setText(cell.getTextOrEmpty(R.id.description));
            unitPriceField.setText(cell.getTextOrEmpty(R.id.unit_price));
            unitCostField.setText(cell.getTextOrEmpty(R.id.unit_cost));
            // Boolean.valueOf ignores case and gives false for anything but "true", including the
            // empty text of a new item, so new items start unchecked.
            taxableCheck.setChecked(Boolean.valueOf(cell.getTextOrEmpty(R.id.item_taxable)));

            // Both tax rows are reset to hidden on every bind, so a rebind with another role or
            // tax type never leaves them showing.
            taxRowFirst.setVisibility(View.GONE);
            taxRowSecond.setVisibility(View.GONE);

            // Changes to views and models should be tracked.
            TextChangeWatcher.attach(nameField, cell);
            TextChangeWatcher.attach(codeField, cell);
            TextChangeWatcher.attach(descriptionField, cell);
            TextChangeWatcher.attach(unitPriceField, cell);
            TextChangeWatcher.attach(unitCostField, cell);
            // Checking taxable enables both tax spinners and unchecking disables them. Until the
            // first change they stay as set below, which follows the taxable check when editing.
            CheckedChangeWatcher.attach(taxableCheck, cell, new CheckedChangeWatcher.CheckedChangeListener() {
                @Override
                public void onCheckedChanged(CheckedTextView view, boolean isChecked) {
                    firstTaxSpinner.setEnabled(isChecked);
                    secondTaxSpinner.setEnabled(isChecked);
                }
            });

            // Delete is hidden only when the user lacks the Product delete permission and
            // FormHelper.canEditModel also refuses the item. Either one alone keeps it visible.
            // For a new item, canEditModel receives the null item.
            if (!Entities.getInstance().hasPermission("Product", Entities.Permissions.DELETE, true)
                    && !FormHelper.canEditModel(cell.item))
                deleteButton.setVisibility(View.GONE);
            else
                deleteButton.setVisibility(View.VISIBLE);

            // This role check runs after the permission check so that a new item never shows
            // Delete, whatever the permissions say. The tax rows, hidden above, are shown again
            // only when an existing item is being edited.
            if (cell.role == ROLE.NEW_ITEM)
                deleteButton.setVisibility(View.GONE);
            else {
                int taxType = FAApplication.getSettings().getTaxSystem();
                if (taxType == 1
                        || taxType == 3
                        || taxType == 4) {
                    // Spinners are populated before values are selected, since selectSpinnerValue
                    // searches the adapter. They start enabled only when taxable is checked, and
                    // the taxable listener follows later changes.
                    populateTaxSpinner(firstTaxSpinner);
                    populateTaxSpinner(secondTaxSpinner);
                    storeSelection(firstTaxSpinner, R.id.item_tax);
                    storeSelection(secondTaxSpinner, R.id.item_second_tax);
                    selectSpinnerValue(firstTaxSpinner, cell.getTextOrEmpty(R.id.item_tax));
                    selectSpinnerValue(secondTaxSpinner, cell.getTextOrEmpty(R.id.item_second_tax));
                    firstTaxSpinner.setEnabled(taxableCheck.isChecked());
                    secondTaxSpinner.setEnabled(taxableCheck.isChecked());
                    taxRowFirst.setVisibility(View.VISIBLE);
                    taxRowSecond.setVisibility(View.VISIBLE);
                }
            }

            // Set unit prices to non editable when the user don't have permission
            boolean unit_price_visible = Entities.getInstance().hasAttributePermission("Product", "unit_price", Entities.Permissions.VIEW, true);
            boolean unit_price_editable = Entities.getInstance().hasAttributePermission("Product", "unit_price", Entities.Permissions.UPDATE, true);

            // Without VIEW permission the whole row is hidden. With VIEW but not UPDATE, the field
            // is shown but disabled.
            if (!unit_price_visible)
                findView(R.id.unit_price_row).setVisibility(View.GONE);
            else
                unitPriceField.setEnabled(unit_price_editable);

            boolean unit_cost_visible = Entities.getInstance().hasAttributePermission("Product", "unit_cost", Entities.Permissions.VIEW, true);
            boolean unit_cost_editable = Entities.getInstance().hasAttributePermission("Product", "unit_cost", Entities.Permissions.UPDATE, true);

            // Same VIEW and UPDATE rule as the unit price row.
            if (!unit_cost_visible)
                findView(R.id.unit_cost_row).setVisibility(View.GONE);
            else
                unitCostField.setEnabled(unit_cost_editable);

            attachIntentTo(saveButton, new ItemDetailsSave());
            attachIntentTo(cancelButton, new ItemFormFragment.ItemFormCanceled());
            attachIntentTo(deleteButton, new ItemDetailsDelete());
            attachIntentTo(scanButton, new ScannerActivity.BarcodeScanToInput());


            // firstBind lives on the view, so focus moves to the name field once per view instance
            // and later rebinds leave focus alone.
            if (firstBind) {
                firstBind = false;
                focusEditText(nameField);
            }
        }
    }
}
