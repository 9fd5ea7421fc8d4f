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
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.TaskFormFragment;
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

/**
 * Edit cell for creating or editing a task. Field values live in the cell's text store under the
 * layout's view ids. The task itself is kept so the view can check edit rights against it.
 */
public class FormTaskDetailsInputCell extends EditCell {

    public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
        @Override
        public FormTaskDetailsInputCell createFromParcel(Parcel parcel) {
            return new FormTaskDetailsInputCell(parcel);
        }

        @Override
        public FormTaskDetailsInputCell[] newArray(int i) {
            return new FormTaskDetailsInputCell[i];
        }
    };

    // persisted data
    private ROLE role;
    private Task task;

    /**
     * Fired by the delete button.
     */
    public static class TaskDetailsDelete extends FAINTENT {
    }

    /**
     * Fired by the save button.
     */
    public static class TaskDetailsSave extends FAINTENT {
    }

    /**
     * Only the name is required; a blank name shows a popup and blocks saving.
     */
    public boolean validate(Activity activity) {
        if (StringUtils.isBlank(getName())) {
            new Popup(2130903221).broadcast();
            return false;
        }
        return true;
    }


    public String getDescription() {
        return getTextOrNull(2131428468);
    }

    public String getName() {
        return getTextOrNull(2131428469);
    }

    /**
     * A tax code applies only in tax modes 1, 3, 4 and 5; other modes give 0. The stored text is a
     * rate string, mapped back to its code through Taxes.getTaxLabelMap.
     */
    public int getTaxCode1() {
        int taxMode = FAApplication.getSettings().getTaxSystem();
        if (taxMode == 1 || taxMode == 3 || taxMode == 4 || taxMode == 5) {
            Integer code = Taxes.getTaxLabelMap().get(getTextOrNull(2131428471));
            return code != null ? code.intValue() : 0;
        }
        return 0;
    }

    public int getTaxCode2() {
        int taxMode = FAApplication.getSettings().getTaxSystem();
        if (taxMode == 1 || taxMode == 3 || taxMode == 4 || taxMode == 5) {
            Integer code = Taxes.getTaxLabelMap().get(getTextOrNull(2131428474));
            return code != null ? code.intValue() : 0;
        }
        return 0;
    }

    /**
     * Zero is passed as the fallback for a missing unit cost text.
     */
    public BigDecimal getUnitCost() {
        return DecimalUtils.parseOrDefault(getTextOrNull(2131428478), BigDecimal.ZERO);
    }

    public BigDecimal getUnitPrice() {
        return DecimalUtils.parseOrDefault(getTextOrNull(2131428481), BigDecimal.ZERO);
    }

    /**
     * Boolean.valueOf of null or of any text other than "true" gives false, so a missing value
     * means not billable.
     */
    public boolean isBillable() {
        return Boolean.valueOf(getTextOrNull(2131428477)).booleanValue();
    }

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    /**
     * Writes the role name, then the task, in the order the Parcel constructor reads them. role
     * must be non-null; both data constructors set it.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(this.role.name());
        parcel.writeParcelable(this.task, 0);
    }

    /**
     * Reached only through CREATOR. The task is read with Task's class loader so that its
     * Parcelable creator can be found.
     */
    private FormTaskDetailsInputCell(Parcel parcel) {
        super(parcel);
        this.role = ROLE.valueOf(parcel.readString());
        this.task = (Task) parcel.readParcelable(Task.class.getClassLoader());
    }

    public FormTaskDetailsInputCell() {
    }

    /**
     * A null task means a new task, and both tax fields start with the same default string
     * resource. Otherwise the task's fields are copied in.
     */
    public FormTaskDetailsInputCell(Task task) {
        if (task == null) {
            this.role = ROLE.NEW_TASK;
            Resources resources = FAApplication.getAppContext().getResources();
            setText(2131428471, resources.getString(2131953862));
            setText(2131428474, resources.getString(2131953862));
        } else {
            this.role = ROLE.EDIT_TASK;
            setText(2131428469, task.getName());
            setText(2131428468, task.getDescription());
            BigDecimal unitPrice = task.getUnitPrice();
            setText(2131428481, unitPrice != null ? unitPrice.toString() : null);
            BigDecimal unitCost = task.getUnitCost();
            setText(2131428478, unitCost != null ? unitCost.toString() : null);
            setText(2131428477, String.valueOf(task.isTaxable()));
            // Tax codes are stored as rate strings so the spinners can match them by text. A code
            // with no known rate is stored as null.
            Map<Integer, BigDecimal> rates = Taxes.getTaxRates();
            BigDecimal taxRate1 = rates.get(task.getTaxIndex1());
            BigDecimal taxRate2 = rates.get(task.getTaxIndex2());
            setText(2131428471, taxRate1 != null ? taxRate1.toString() : null);
            setText(2131428474, taxRate2 != null ? taxRate2.toString() : null);
        }
        this.task = task;
    }

    @Override
    public int getLayoutId() {
        return 2131624172;
    }

    private enum ROLE {
        NEW_TASK, EDIT_TASK
    }

    public static class FormTaskDetailsInputCellView extends CellView<FormTaskDetailsInputCell> {

        // data
        private boolean firstFocus = true;
        // views
        private EditText nameInput;
        private EditText descriptionInput;
        private EditText unitPriceInput;
        private EditText unitCostInput;
        private CheckedTextView billableCheck;
        private View taxSection1;
        private View taxSection2;
        private Spinner taxSpinner1;
        private Spinner taxSpinner2;
        private View saveButton;
        private View cancelButton;
        private View deleteButton;

        public FormTaskDetailsInputCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            this.nameInput = (EditText) findView(2131428469);
            this.descriptionInput = (EditText) findView(2131428468);
            this.unitPriceInput = (EditText) findView(2131428481);
            this.unitCostInput = (EditText) findView(2131428478);
            this.billableCheck = (CheckedTextView) findView(2131428477);
            this.taxSection1 = findView(2131428473);
            this.taxSection2 = findView(2131428476);
            this.taxSpinner1 = (Spinner) findView(2131428471);
            this.taxSpinner2 = (Spinner) findView(2131428474);
            this.saveButton = findView(2131428470);
            this.cancelButton = findView(2131428466);
            this.deleteButton = findView(2131428467);
        }

        /**
         * Items come from Taxes.getTaxRateLabels. selectSpinnerValue casts each one to String.
         */
        private void populateTaxSpinner(Spinner spinner) {
            List rates = Taxes.getTaxRateLabels();
            ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), 2131624711, rates);
            arrayAdapter.setDropDownViewResource(17367049);
            spinner.setAdapter(arrayAdapter);
        }

        private void storeTaxSelection(Spinner spinner, final int id) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                    if (parent.isEnabled()) {
                        cell.setText(id, (String) parent.getItemAtPosition(position));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        /**
         * Selects the first item whose text equals str. With no match the selection is left
         * unchanged.
         */
        public static void selectSpinnerValue(Spinner spinner, String str) {
            ArrayAdapter arrayAdapter = (ArrayAdapter) spinner.getAdapter();
            for (int i = 0; i < arrayAdapter.getCount(); i++) {
                if (((String) arrayAdapter.getItem(i)).equals(str)) {
                    spinner.setSelection(i);
                    arrayAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }

        @Override
        protected void onCellBound() {
            Entities entities;
            this.nameInput.setText(cell.getTextOrEmpty(2131428469));
            this.descriptionInput.setText(cell.getTextOrEmpty(2131428468));
            this.unitPriceInput.setText(cell.getTextOrEmpty(2131428481));
            this.unitCostInput.setText(cell.getTextOrEmpty(2131428478));
            this.billableCheck.setChecked(Boolean.valueOf(cell.getTextOrEmpty(2131428477)).booleanValue());

            // Both tax sections are hidden on every bind and shown below only for an existing task
            // in tax modes 1, 3 or 4.
            this.taxSection1.setVisibility(View.GONE);
            this.taxSection2.setVisibility(View.GONE);

            TextChangeWatcher.attach(this.nameInput, cell);
            TextChangeWatcher.attach(this.descriptionInput, cell);
            TextChangeWatcher.attach(this.unitPriceInput, cell);
            TextChangeWatcher.attach(this.unitCostInput, cell);

            // A change of the checkbox enables or disables the spinners; their state at bind time
            // is set further down from the checkbox.
            CheckedChangeWatcher.attach(this.billableCheck, cell, new CheckedChangeWatcher.CheckedChangeListener() {
                @Override
                public void onCheckedChanged(CheckedTextView ct, boolean isChecked) {
                    taxSpinner1.setEnabled(isChecked);
                    taxSpinner2.setEnabled(isChecked);
                }
            });

            // The role check below runs after this and always hides delete for a new task, so this
            // block must stay first.
            if (Entities.getInstance().hasPermission("Task", Entities.Permissions.DELETE, true) || FormHelper.canEditModel(this.cell.task)) {
                this.deleteButton.setVisibility(View.VISIBLE);
            } else {
                this.deleteButton.setVisibility(View.GONE);
            }

            if (this.cell.role == ROLE.NEW_TASK) {
                this.deleteButton.setVisibility(View.GONE);
            } else {
                int taxMode = FAApplication.getSettings().getTaxSystem();
                if (taxMode == 1 || taxMode == 3 || taxMode == 4) {
                    populateTaxSpinner(this.taxSpinner1);
                    populateTaxSpinner(this.taxSpinner2);
                    selectSpinnerValue(this.taxSpinner1, this.cell.getTextOrEmpty(2131428471));
                    selectSpinnerValue(this.taxSpinner2, this.cell.getTextOrEmpty(2131428474));
                    storeTaxSelection(this.taxSpinner1, 2131428471);
                    storeTaxSelection(this.taxSpinner2, 2131428474);
                    this.taxSpinner1.setEnabled(this.billableCheck.isChecked());
                    this.taxSpinner2.setEnabled(this.billableCheck.isChecked());
                    this.taxSection1.setVisibility(View.VISIBLE);
                    this.taxSection2.setVisibility(View.VISIBLE);
                }
            }

            entities = Entities.getInstance();
            // For both price and cost, no view permission hides the whole row, and view without
            // update permission shows the input disabled.
            boolean canViewUnitPrice = entities.hasAttributePermission("Task", "unit_price", Entities.Permissions.VIEW, true);
            boolean canUpdateUnitPrice = entities.hasAttributePermission("Task", "unit_price", Entities.Permissions.UPDATE, true);
            if (!canViewUnitPrice) {
                findView(2131428483).setVisibility(View.GONE);
            } else {
                this.unitPriceInput.setEnabled(canUpdateUnitPrice);
            }

            boolean canViewUnitCost = entities.hasAttributePermission("Task", "unit_cost", Entities.Permissions.VIEW, true);
            boolean canUpdateUnitCost = entities.hasAttributePermission("Task", "unit_cost", Entities.Permissions.UPDATE, true);
            if (!canViewUnitCost) {
                findView(2131428480).setVisibility(View.GONE);
            } else {
                this.unitCostInput.setEnabled(canUpdateUnitCost);
            }

            attachIntentTo(this.saveButton, new TaskDetailsSave());
            attachIntentTo(this.cancelButton, new TaskFormFragment.TaskFormCanceled());
            attachIntentTo(this.deleteButton, new TaskDetailsDelete());

            // Focuses the name input only on this view's first bind.
            if (this.firstFocus) {
                this.firstFocus = false;
                focusEditText(this.nameInput);
            }
        }
    }
}
