/*
 * Edits a task in a cell. The cell stores name, description, prices, the billable flag and two tax
 * labels as text keyed by view id, filled from a Task model or set to defaults for a new task.
 * Getters read that store back, parsing prices to BigDecimal and turning a stored tax label into a
 * tax code through Taxes. The nested view copies the store into the inputs and spinners and
 * attaches watchers and spinner listeners that are given the cell. It then shows or hides the tax,
 * delete and price rows based on the role, the tax system setting and entity permissions, and the
 * save, cancel and delete buttons broadcast intents.
 */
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

import com.ixsatra.app.R;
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

public class FormTaskDetailsInputCell extends EditCell {

    /**
     * The parcel constructor is private, so cells are read from a parcel only through this
     * creator.
     */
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
    /**
     * Used by the view's FormHelper.canEditModel check and written to the parcel; it is null for a
     * new task.
     */
    private Task task;

    /**
     * Carries no fields; only its type tells a receiver that delete was pressed.
     */
    public static class TaskDetailsDelete extends FAINTENT {
    }

    public static class TaskDetailsSave extends FAINTENT {
    }

    /**
     * Only the name is required. A blank stored name broadcasts task_name_required and returns
     * false.
     */
    public boolean validate(Activity activity) {
        if (StringUtils.isBlank(getName())) {
            new Popup(R.array.task_name_required).broadcast();
            return false;
        }
        return true;
    }


    public String getDescription() {
        return getTextOrNull(R.id.form_task_details_input_description_input);
    }

    public String getName() {
        return getTextOrNull(R.id.form_task_details_input_name_input);
    }

    /**
     * A tax code applies only in tax modes 1, 3, 4 and 5; other modes give 0. The stored text is a
     * rate string, mapped back to its code through Taxes.getTaxLabelMap.
     */
    public int getTaxCode1() {
        int taxMode = FAApplication.getSettings().getTaxSystem();
        if (taxMode == 1 || taxMode == 3 || taxMode == 4 || taxMode == 5) {
            Integer code = Taxes.getTaxLabelMap().get(getTextOrNull(R.id.form_task_details_input_tax_spinner1));
            return code != null ? code.intValue() : 0;
        }
        return 0;
    }

    /**
     * Same rule as getTaxCode1, for the second tax slot: with tax system 2 the result is 0
     * whatever is stored, and with system 3 a label missing from the label map also gives 0.
     */
    public int getTaxCode2() {
        int taxMode = FAApplication.getSettings().getTaxSystem();
        if (taxMode == 1 || taxMode == 3 || taxMode == 4 || taxMode == 5) {
            Integer code = Taxes.getTaxLabelMap().get(getTextOrNull(R.id.form_task_details_input_tax_spinner2));
            return code != null ? code.intValue() : 0;
        }
        return 0;
    }

    public BigDecimal getUnitCost() {
        return DecimalUtils.parseOrDefault(getTextOrNull(R.id.form_task_details_input_unit_cost_input), BigDecimal.ZERO);
    }

    public BigDecimal getUnitPrice() {
        return DecimalUtils.parseOrDefault(getTextOrNull(R.id.form_task_details_input_unit_price_input), BigDecimal.ZERO);
    }

    /**
     * Boolean.valueOf(null) is false, so a cell with no stored flag is not billable. The
     * constructor stores this flag from task.isTaxable().
     */
    public boolean isBillable() {
        return Boolean.valueOf(getTextOrNull(R.id.form_task_details_input_billable_check)).booleanValue();
    }

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    /**
     * Writes the role by name, then the task as a Parcelable with flags 0. The parcel constructor
     * reads both in this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(this.role.name());
        parcel.writeParcelable(this.task, 0);
    }

    /**
     * Task's class loader lets readParcelable recreate the Task. A null task written for a new
     * task reads back as null.
     */
    private FormTaskDetailsInputCell(Parcel parcel) {
        super(parcel);
        this.role = ROLE.valueOf(parcel.readString());
        this.task = (Task) parcel.readParcelable(Task.class.getClassLoader());
    }

    public FormTaskDetailsInputCell() {
    }

    /**
     * A null task gives NEW_TASK, with both tax slots set to the tax_none string; the new-task
     * bind does not show them, since the tax spinners are populated only for edits. An existing
     * task fills every slot: prices use BigDecimal.toString and a missing price stays null. The
     * tax slots hold the rate text found under the task's tax indexes in Taxes.getTaxRates, e.g. a
     * rate of 5 is stored as "5". getTaxCode1 maps that text back through the label map, and
     * selectSpinnerValue compares it with the spinner labels.
     */
    public FormTaskDetailsInputCell(Task task) {
        if (task == null) {
            this.role = ROLE.NEW_TASK;
            Resources resources = FAApplication.getAppContext().getResources();
            setText(R.id.form_task_details_input_tax_spinner1, resources.getString(R.string.tax_none));
            setText(R.id.form_task_details_input_tax_spinner2, resources.getString(R.string.tax_none));
        } else {
            this.role = ROLE.EDIT_TASK;
            setText(R.id.form_task_details_input_name_input, task.getName());
            setText(R.id.form_task_details_input_description_input, task.getDescription());
            BigDecimal unitPrice = task.getUnitPrice();
            setText(R.id.form_task_details_input_unit_price_input, unitPrice != null ? unitPrice.toString() : null);
            BigDecimal unitCost = task.getUnitCost();
            setText(R.id.form_task_details_input_unit_cost_input, unitCost != null ? unitCost.toString() : null);
            setText(R.id.form_task_details_input_billable_check, String.valueOf(task.isTaxable()));
            Map<Integer, BigDecimal> rates = Taxes.getTaxRates();
            BigDecimal taxRate1 = rates.get(task.getTaxIndex1());
            BigDecimal taxRate2 = rates.get(task.getTaxIndex2());
            setText(R.id.form_task_details_input_tax_spinner1, taxRate1 != null ? taxRate1.toString() : null);
            setText(R.id.form_task_details_input_tax_spinner2, taxRate2 != null ? taxRate2.toString() : null);
        }
        this.task = task;
    }

    @Override
    public int getLayoutId() {
        return R.layout.form_task_details_input_cell;
    }

    /**
     * NEW_TASK hides the delete button and leaves the tax sections hidden in the view; EDIT_TASK
     * allows both, subject to permissions and the tax system.
     */
    private enum ROLE {
        NEW_TASK, EDIT_TASK
    }

    /**
     * Binds the stored task text to the inputs and tax spinners. firstFocus makes focusEditText
     * run only on the first bind of each view instance.
     */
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
            this.nameInput = (EditText) findView(R.id.form_task_details_input_name_input);
            this.descriptionInput = (EditText) findView(R.id.form_task_details_input_description_input);
            this.unitPriceInput = (EditText) findView(R.id.form_task_details_input_unit_price_input);
            this.unitCostInput = (EditText) findView(R.id.form_task_details_input_unit_cost_input);
            this.billableCheck = (CheckedTextView) findView(R.id.form_task_details_input_billable_check);
            this.taxSection1 = findView(R.id.form_task_details_input_tax_section1);
            this.taxSection2 = findView(R.id.form_task_details_input_tax_section2);
            this.taxSpinner1 = (Spinner) findView(R.id.form_task_details_input_tax_spinner1);
            this.taxSpinner2 = (Spinner) findView(R.id.form_task_details_input_tax_spinner2);
            this.saveButton = findView(R.id.form_task_details_input_save_button);
            this.cancelButton = findView(R.id.form_task_details_input_cancel_button);
            this.deleteButton = findView(R.id.form_task_details_input_delete_button);
        }

        /**
         * Items come from Taxes.getTaxRateLabels. selectSpinnerValue casts each one to String.
         */
        private void populateTaxSpinner(Spinner spinner) {
            List rates = Taxes.getTaxRateLabels();
            ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), R.layout.simple_spinner_item, rates);
            arrayAdapter.setDropDownViewResource(17367049);
            spinner.setAdapter(arrayAdapter);
        }

        /**
         * Writes the chosen label into the cell's slot for the given id, but only while the
         * spinner is enabled. So while billable is unchecked, a selection change is not stored.
         * The stored label is what getTaxCode1 and getTaxCode2 later map to a code.
         */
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
         * Selects the first adapter item equal to str and returns. With no equal item the
         * selection stays where it was, e.g. stored text "7" against labels "0" and "5" changes
         * nothing; an empty adapter also changes nothing.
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
            this.nameInput.setText(cell.getTextOrEmpty(R.id.form_task_details_input_name_input));
            this.descriptionInput.setText(cell.getTextOrEmpty(R.id.form_task_details_input_description_input));
            this.unitPriceInput.setText(cell.getTextOrEmpty(R.id.form_task_details_input_unit_price_input));
            this.unitCostInput.setText(cell.getTextOrEmpty(R.id.form_task_details_input_unit_cost_input));
            this.billableCheck.setChecked(Boolean.valueOf(cell.getTextOrEmpty(R.id.form_task_details_input_billable_check)).booleanValue());

            // Both tax sections start hidden on every bind and are shown further down only for an
            // edited task under tax system 1, 3 or 4.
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

            // Delete is shown with the Task delete permission or when FormHelper.canEditModel
            // allows the task. The role check below then hides it for a new task regardless of
            // permissions.
            if (Entities.getInstance().hasPermission("Task", Entities.Permissions.DELETE, true) || FormHelper.canEditModel(this.cell.task)) {
                this.deleteButton.setVisibility(View.VISIBLE);
            } else {
                this.deleteButton.setVisibility(View.GONE);
            }

            if (this.cell.role == ROLE.NEW_TASK) {
                this.deleteButton.setVisibility(View.GONE);
            } else {
                // The order matters: selectSpinnerValue needs the adapter that populateTaxSpinner
                // sets, and storeTaxSelection is attached only after the stored labels are
                // selected.
                int taxMode = FAApplication.getSettings().getTaxSystem();
                if (taxMode == 1 || taxMode == 3 || taxMode == 4) {
                    populateTaxSpinner(this.taxSpinner1);
                    populateTaxSpinner(this.taxSpinner2);
                    selectSpinnerValue(this.taxSpinner1, this.cell.getTextOrEmpty(R.id.form_task_details_input_tax_spinner1));
                    selectSpinnerValue(this.taxSpinner2, this.cell.getTextOrEmpty(R.id.form_task_details_input_tax_spinner2));
                    storeTaxSelection(this.taxSpinner1, R.id.form_task_details_input_tax_spinner1);
                    storeTaxSelection(this.taxSpinner2, R.id.form_task_details_input_tax_spinner2);
                    this.taxSpinner1.setEnabled(this.billableCheck.isChecked());
                    this.taxSpinner2.setEnabled(this.billableCheck.isChecked());
                    this.taxSection1.setVisibility(View.VISIBLE);
                    this.taxSection2.setVisibility(View.VISIBLE);
                }
            }

            // Attribute permissions for unit_price: without view permission the whole row is
            // hidden; with it, the input is editable only with update permission.
            entities = Entities.getInstance();
            boolean canViewUnitPrice = entities.hasAttributePermission("Task", "unit_price", Entities.Permissions.VIEW, true);
            boolean canUpdateUnitPrice = entities.hasAttributePermission("Task", "unit_price", Entities.Permissions.UPDATE, true);
            if (!canViewUnitPrice) {
                findView(R.id.form_task_details_input_unit_price_row).setVisibility(View.GONE);
            } else {
                this.unitPriceInput.setEnabled(canUpdateUnitPrice);
            }

            // Same rule for unit_cost, checked separately, so price and cost can end up with
            // different states.
            boolean canViewUnitCost = entities.hasAttributePermission("Task", "unit_cost", Entities.Permissions.VIEW, true);
            boolean canUpdateUnitCost = entities.hasAttributePermission("Task", "unit_cost", Entities.Permissions.UPDATE, true);
            if (!canViewUnitCost) {
                findView(R.id.form_task_details_input_unit_cost_row).setVisibility(View.GONE);
            } else {
                this.unitCostInput.setEnabled(canUpdateUnitCost);
            }

            // Cancel uses the fragment's TaskFormCanceled intent, while save and delete use this
            // class's own intent types.
            attachIntentTo(this.saveButton, new TaskDetailsSave());
            attachIntentTo(this.cancelButton, new TaskFormFragment.TaskFormCanceled());
            attachIntentTo(this.deleteButton, new TaskDetailsDelete());

            if (this.firstFocus) {
                this.firstFocus = false;
                focusEditText(this.nameInput);
            }
        }
    }
}
