/*
 * Keeps a job's custom field values as a JSON array string stored under the fields_container id,
 * and shows them as one inflated row per field instance, chosen by the declaration's field type.
 * The stored text is parsed on each bind, each row is tagged with its CustomField, and every
 * editable row gets a listener. On any change, that listener collects values from all rows in the
 * container with CustomFieldUtils.collectFromViews and writes the whole array back into the cell.
 * The job is parcelled with the role, so a restored view can still read the job's type name, lock
 * state and completion state. The add button broadcasts a request to add fields unless the job is
 * locked or completed.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.ui.CustomFieldsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomField;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldDeclarationMap;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.Popup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import hirondelle.date4j.DateTime;

/**
 * This cell holds the custom field values of a job.
 */
public class FormJobCustomFieldsCell extends EditCell {
    private static final String TAG = FormJobCustomFieldsCell.class.getName();
    /**
     * SELECT_FIELDS is set only on the null-job path of the Job constructor, and EDIT_FIELDS is
     * set whenever a job is given.
     */
    private enum ROLE { SELECT_FIELDS, EDIT_FIELDS }
    private ROLE role;
    private Job job;

    /** Returns the stored custom field values as a JSON array. */
    public JSONArray getCustomFields () {
        // The text parsed here is whatever the listeners last wrote, or the job's array from the
        // constructor, so edits made in the view show up here before anything is saved.
        return JsonUtils.parseJsonArray(getTextOrNull(R.id.fields_container));
    }

    /**
     * Reads fields in the same order writeToParcel writes them: the superclass state, then the
     * role name, then the job. Changing one side without the other would misread the parcel.
     */
    public FormJobCustomFieldsCell(Parcel src) {
        super(src);
        role = ROLE.valueOf(src.readString());
        job = src.readParcelable(Job.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // role.name() needs a non-null role, which the Job constructor always sets and the no-arg
        // constructor leaves unset.
        parcel.writeString(role.name());
        parcel.writeParcelable(job, 0);
    }

    public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
        @Override
        public FormJobCustomFieldsCell createFromParcel(Parcel source) {
            return new FormJobCustomFieldsCell(source);
        }

        @Override
        public FormJobCustomFieldsCell[] newArray(int size) {
            return new FormJobCustomFieldsCell[size];
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.job_form_custom_fields;
    }

    /**
     * Leaves role and job null; the view's bind reads getJob(cell), so a job must be set before
     * this cell is bound.
     */
    public FormJobCustomFieldsCell() {
        super();
    }

    /**
     * Creates the cell for editing the custom fields of the given job.
     */
    public FormJobCustomFieldsCell(Job job) {
        super();
        if (job == null) { // Not supposed to happen, reported instead of crashing.
            // The job stays null and no field text is stored. saveHash is not reached on this
            // path.
            role = ROLE.SELECT_FIELDS;
            CrashReporting.log(Log.ERROR, TAG, "Should not call FormJobCustomFieldsCell with null job!");
            return;
        } else role = ROLE.EDIT_FIELDS;

        JSONArray customFields = job.getCustomFields();
        this.job = job;
        // When the job has no custom field array, nothing is stored, and getCustomFields later
        // parses a null text.
        if (customFields != null) setText(R.id.fields_container, customFields.toString());
        // saveHash runs only after the field text is set, so whatever it records includes the
        // job's initial values.
        saveHash();
    }

    /** Convenience method for calling within cells. */
    static Job getJob(FormJobCustomFieldsCell cell) {
        return cell.job;
    }

    public static class FormJobCustomFieldsCellView extends CellView<FormJobCustomFieldsCell> {
        private LinearLayout fieldsContainer;
        private TextView emptyMessage;
        private View addButton;

        public FormJobCustomFieldsCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            fieldsContainer = (LinearLayout) findView(R.id.fields_container);
            emptyMessage = (TextView) findView(R.id.empty_message);
            addButton = findView(R.id.add_job_button);
        }

        @Override
        protected void onCellBound() {
            // Binding rebuilds every row from the stored JSON, so old rows are removed first;
            // otherwise each rebind would add a duplicate set.
            fieldsContainer.removeAllViews();

            Entities entities = Entities.getInstance();
            CustomFieldDeclarationMap declarations =
                    entities.getCustomFieldDeclarations(getJob(cell).getTypeName());
            // Instances come from the cell's stored text rather than from the job, so rows show
            // the current edits after a rebind or restore.
            List<CustomFieldInstance> fields = CustomFieldUtils.parseInstancesForType(getJob(cell).getTypeName(),
                    cell.getCustomFields());
            boolean hasFields = fields.size() > 0;

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (CustomFieldInstance instance : fields) {
                CustomFieldDeclaration declaration = declarations.findDeclaration(instance);
                final CustomField customField = new CustomField(declaration, instance);
                // A row is read-only when the job is locked for this user, the job is completed,
                // or the declaration marks the field read-only on the device.
                final boolean readOnly = getJob(cell).isLockedForCurrentUser() || getJob(cell).isCompleted() || declaration.isReadonlyOnDevice();

                // The switch has no default, so a field type without a case here gets no row, and
                // its value is missing from the next collectFromViews result.
                switch (declaration.getFieldType()) {
                    case Text:
                    case Number: {
                        View customFieldEntry = inflater.inflate(R.layout.job_custom_fields_my_job_item_entry_text, null);
                        TextView title = (TextView) findViewIn(customFieldEntry, R.id.title);
                        title.setText(declaration.getKey());

                        EditText mValueText = (EditText) findViewIn(customFieldEntry, R.id.text);

                        // The text is filled before the watcher is attached, so the initial fill
                        // does not trigger a write-back into the cell.
                        CustomFieldUtils.populateEditText(customField, mValueText);

                        if (readOnly)
                            mValueText.setEnabled(false);
                        else new CustomFieldsTextChangeWatcher(mValueText, cell);

                        title.setText(declaration.getKey());
                        // The tag ties the row to its declaration and instance inside
                        // fieldsContainer, which is the view that every change listener passes to
                        // collectFromViews.
                        customFieldEntry.setTag(customField);
                        fieldsContainer.addView(customFieldEntry);
                        break;
                    }

                    case Dropdown: {
                        List<String> options = declaration.getOptions();
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.job_form_spinner_row_item, options);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        View customFieldEntry = inflater.inflate(R.layout.job_custom_fields_my_job_item_entry_dropdown, null);
                        TextView title = (TextView) findViewIn(customFieldEntry, R.id.title);
                        title.setText(declaration.getKey());

                        Spinner spinner = (Spinner) findViewIn(customFieldEntry, R.id.spinner);
                        spinner.setAdapter(adapter);
                        // The stored string is looked up among the declared options by position;
                        // indexOf answers -1 when the value is not one of them.
                        int index = options.indexOf(instance.getStringValue());
                        spinner.setSelection(index, false);
                        spinner.setOnItemSelectedListener(new ChoiceChangedListener(cell));
                        // Like text, date and time rows, the dropdown is disabled by the
                        // declaration and by the job being read-only or completed. The checkbox
                        // row follows the same rule.
                        spinner.setEnabled(!readOnly);

                        customFieldEntry.setTag(customField);
                        fieldsContainer.addView(customFieldEntry);
                        break;
                    }

                    case Date: {
                        View customFieldEntry = inflater.inflate(R.layout.job_custom_fields_my_job_item_entry_date, null);
                        TextView title = (TextView) findViewIn(customFieldEntry, R.id.title);
                        title.setText(declaration.getKey());

                        final TextView dateText = (TextView) findViewIn(customFieldEntry, R.id.text);
                        DateTime date = customField.getInstance().getDateValue();
                        // The date pattern is uppercased to suit date4j's uppercase tokens, so a
                        // pattern such as MM-dd-yyyy becomes MM-DD-YYYY. An unset date leaves the
                        // text null, and the hint below is shown instead.
                        dateText.setText(date == null ? null : date.format(DateUtils.getSystemDateFormat(getContext(),"MM-DD-YYYY").toUpperCase(Locale.getDefault()), Locale.getDefault()));
                        dateText.setHint(R.string.select_date);

                        if (readOnly) {
                            dateText.setEnabled(false);
                        } else {
                            new CustomFieldsTextChangeWatcher(dateText, cell);
                            dateText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final Calendar calendar = Calendar.getInstance();

                                    try {
                                        // Parsing uses the pattern in SimpleDateFormat's own case,
                                        // the counterpart of the uppercased date4j pattern used
                                        // for display.
                                        SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtils.getSystemDateFormat(getContext(), "MM-dd-yyyy"),
                                            Locale.getDefault());
                                        Date date = dateFormat.parse(dateText.getText().toString());
                                        calendar.setTime(date);
                                    } catch (ParseException e) {
                                        // Empty text, as shown for an unset date, fails to parse
                                        // here. The exception is recorded, and calendar keeps the
                                        // current time.
                                        CrashReporting.recordException(e);
                                    }
                                }
                            });
                        }

                        customFieldEntry.setTag(customField);
                        fieldsContainer.addView(customFieldEntry);
                        break;
                    }

                    case Time: {
                        View customFieldEntry = inflater.inflate(R.layout.job_custom_fields_my_job_item_entry_date, null);
                        TextView title = (TextView) findViewIn(customFieldEntry, R.id.title);
                        title.setText(declaration.getKey());

                        final TextView timeText = (TextView) findViewIn(customFieldEntry, R.id.text);
                        DateTime time = customField.getInstance().getTimeValue();
                        // An unset time shows an empty string, so the select-time hint appears.
                        timeText.setText(time != null
                                ? DateUtils.formatLocalTime(getContext(), time)
                                : "");
                        timeText.setHint(R.string.select_time);

                        if (readOnly) {
                            timeText.setEnabled(false);
                        } else {
                            new CustomFieldsTextChangeWatcher(timeText, cell);
                            timeText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final Calendar calendar = Calendar.getInstance();

                                    DateTime timeObj = customField.getInstance().getTimeValue();
                                    // Unlike the date row, the calendar is seeded from the stored
                                    // time value in the calendar's own time zone, not by parsing
                                    // the displayed text.
                                    if (timeObj != null) calendar.setTimeInMillis(timeObj.getMilliseconds(calendar.getTimeZone()));
                                }
                            });
                        }

                        customFieldEntry.setTag(customField);
                        fieldsContainer.addView(customFieldEntry);
                        break;
                    }

                    case CheckBox: {
                        View customFieldEntry = inflater.inflate(R.layout.job_custom_fields_my_job_item_entry_checkbox, null);
                        TextView title = (TextView) findViewIn(customFieldEntry, R.id.checkbox_label);
                        title.setText(declaration.getKey());

                        final CheckedTextView checkBox = (CheckedTextView) findViewIn(customFieldEntry, R.id.checkbox);
                        checkBox.setChecked(instance.getBooleanValue());
                        // CheckedTextView does not toggle itself on click, so the watcher flips
                        // the check. When the row is read-only, setEnabled(false) keeps clicks
                        // from reaching it.
                        checkBox.setOnClickListener(new CustomFieldsCheckboxChangeWatcher(checkBox, cell));
                        checkBox.setEnabled(!readOnly);

                        customFieldEntry.setTag(customField);
                        fieldsContainer.addView(customFieldEntry);
                        break;
                    }
                }
            }

            // Exactly one of the field list and the empty message is shown, and hasFields decides
            // which.
            fieldsContainer.setVisibility(hasFields ? View.VISIBLE : View.GONE);
            emptyMessage.setVisibility(hasFields ? View.GONE : View.VISIBLE);

            // For a locked job the listener is cleared as well as disabled. For an unlocked job,
            // completion is checked at click time, so a job completed after binding gets the
            // popup.
            if (getJob(cell).isLockedForCurrentUser()) {
                addButton.setEnabled(false);
                addButton.setOnClickListener(null);
            } else {
                addButton.setEnabled(true);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getJob(cell).isCompleted()) {
                            new Popup(R.string.client_approved_order_cannot_edit).broadcast();
                        } else {
                            new CustomFieldsFragment.CustomFieldsAdd(getJob(cell)).broadcast();
                        }
                    }
                });
            }
        }

        /**
         * Gives the listener classes this view's container; each passes
         * FormJobCustomFieldsCellView.this, so they read the rows of the view that created them.
         */
        private static LinearLayout getFieldsContainer (FormJobCustomFieldsCellView cellView) {
            return cellView.fieldsContainer;
        }

        protected class CustomFieldsCheckboxChangeWatcher implements View.OnClickListener {
            private CheckedTextView checkBox;
            private EditCell cell;

            private CustomFieldsCheckboxChangeWatcher(CheckedTextView checkBox, EditCell cell) {
                this.checkBox = checkBox;
                this.cell = cell;
            }

            @Override
            public void onClick(View v) {
                // The check is toggled before collecting, so the JSON written back holds the new
                // state; in the other order it would store the previous one.
                checkBox.setChecked(!checkBox.isChecked());
                cell.setText(R.id.fields_container,
                        CustomFieldUtils.collectFromViews(getFieldsContainer(FormJobCustomFieldsCellView.this)).toString());
            }
        }

        protected class CustomFieldsTextChangeWatcher implements TextWatcher {
            private FormJobCustomFieldsCell cell;

            /**
             * The watcher registers itself here, so creating it with new is enough to attach it;
             * no reference is kept elsewhere.
             */
            private CustomFieldsTextChangeWatcher(TextView textView, FormJobCustomFieldsCell cell) {
                this.cell = cell;
                textView.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // This runs on every character change and re-serializes all rows each time, not
                // only the edited one.
                cell.setText(R.id.fields_container,
                        CustomFieldUtils.collectFromViews(getFieldsContainer(FormJobCustomFieldsCellView.this)).toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        }

        private class ChoiceChangedListener implements AdapterView.OnItemSelectedListener {
            private EditCell cell;

            private ChoiceChangedListener(EditCell cell) {
                this.cell = cell;
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any selection, including one the spinner reports after layout, re-collects all
                // rows; the chosen position itself is not used.
                cell.setText(R.id.fields_container,
                        CustomFieldUtils.collectFromViews(getFieldsContainer(FormJobCustomFieldsCellView.this)).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        }
    }
}
