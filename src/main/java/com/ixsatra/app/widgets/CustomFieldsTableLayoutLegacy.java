/*
 * Renders a model's custom fields as table rows, one per field instance, choosing a check box,
 * dropdown, text, number, date or time row from each declaration's field type. load stores the
 * model, its optional parent and the job, snapshots the field JSON for isDirty, then
 * populateFields inflates the rows. rebuildFields clears and repopulates the table, and runs after
 * a delete, after a picker result and whenever the view becomes visible. Every edit goes through
 * writeFieldValue, which updates the matching JSON entry in the model, its parent or an item
 * binding, and calls saveModel when autoSave is on. The date and time pickers share the pending
 * and picked fields between opening a dialog and applyPickedDateTime.
 */
package com.ixsatra.app.widgets;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixsatra.app.assets.AssetEditActivity;
import com.ixsatra.app.assets.AssetNewActivity;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.items.ItemEditActivity;
import com.ixsatra.app.ui.ContactEditActivity;
import com.ixsatra.app.ui.ContactNewActivity;
import com.ixsatra.app.ui.CustomerEditDetailsActivity;
import com.ixsatra.app.ui.CustomerNewActivity;
import com.ixsatra.app.ui.JobAssetTasksActivity;
import com.ixsatra.app.ui.LocationEditActivity;
import com.ixsatra.app.ui.LocationNewActivity;
import com.ixsatra.app.utils.CustomField;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldDeclarationMap;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.ModelUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.R;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hirondelle.date4j.DateTime;

public class CustomFieldsTableLayoutLegacy extends TableLayout {

    /**
     * The entity whose custom fields are shown; its type name selects the declarations, and
     * saveModel picks a store by its class.
     */
    private Model model;
    /**
     * When non-null, populateFields reads field instances from this model instead of from model.
     */
    private Model parentModel;
    /**
     * Set only by load, for an Item with no parent: a Bind whose other attributes are all the
     * string "mock" and whose custom_fields come from the item, so that item's fields are read and
     * written through it.
     */
    private Model itemBind;
    /**
     * A job that is locked for the current user or completed makes every field read-only;
     * saveModel saves it for model types it does not list.
     */
    private Job job;

    /**
     * Caller's switch, combined in isFieldEditable with the declaration's read-only flag and the
     * job state.
     */
    private boolean editable;
    private boolean linksEnabled = true;
    private boolean autoSave = true;
    private boolean deletionEnabled = false;
    /**
     * Independent copy of the custom field array taken at load, compared against the live array in
     * isDirty.
     */
    private JSONArray originalValues;
    /**
     * Set by load when the new snapshot differs from the previous load's, so isDirty stays true
     * even though the live array matches the new snapshot.
     */
    private boolean dirty = false;

    public CustomFieldsTableLayoutLegacy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The delete button's tag holds the declaration UUID set in addFieldRow. The listener removes
     * the first row whose CustomField has that declaration, then the first entry with the same
     * declaration_ref from the model's own array, and rebuilds. Nothing is saved here; the shorter
     * array makes isDirty's length check report a change.
     */
    private View.OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String declarationRef = (String) v.getTag();
            if (declarationRef == null) {
                return;
            }

            // Remove the row from the table
            int numChildren = getChildCount();
            View existingRow = null;
            for (int i = 0; i < numChildren; ++i) {
                View child = getChildAt(i);
                if (child.getTag() != null && (child.getTag() instanceof CustomField)
                        && declarationRef.equals(((CustomField) child.getTag()).getDeclaration().getUuid())) {
                    existingRow = child;
                    break;
                }
            }
            if (existingRow != null) {
                // Only the row is removed here; its separator goes when rebuildFields clears every
                // child below.
                removeView(existingRow);
            }

            // Remove the field from the model
            JSONArray fields = model.getCustomFields();
            int fieldsLength = model.getCustomFields().length();
            int foundIndex = -1;

            for (int i = 0; i < fieldsLength; ++i) {
                JSONObject field = fields.optJSONObject(i);

                if (declarationRef.equals(field.optString("declaration_ref"))) {
                    foundIndex = i;
                    break;
                }
            }

            if (foundIndex != -1) {
                // Later entries shift down one index; the array is then written back onto the
                // model.
                fields.remove(foundIndex);
                model.setCustomFields(fields);
            }

            rebuildFields();
        }
    };

    /**
     * Sets the title, wires or hides the delete button, tags the row and appends it followed by a
     * separator line. Despite its name, addSeparator only paints the row background with the
     * splitter color; the separator is appended after every row. Text, date and time rows pass
     * true, check box and dropdown rows pass false.
     */
    private void addFieldRow(View row, String key, CustomField field, boolean addSeparator) {
        // Add the row view
        ((TextView)row.findViewById(R.id.title)).setText(key);

        ImageButton deleteButton = (ImageButton)row.findViewById(R.id.delete);
        if (deleteButton != null) {
            if (deletionEnabled == true) {
                deleteButton.setOnClickListener(deleteClickListener);
                // This UUID is the key deleteClickListener matches against rows and JSON entries.
                deleteButton.setTag(field.getDeclaration().getUuid());
            }
            else {
                deleteButton.setVisibility(GONE);
            }
        }

        // The check box and dropdown listeners read the field back from this tag, not from a
        // captured variable.
        row.setTag(field);
        // Keeps the string value as rendered under a second tag key, separate from the CustomField
        // tag.
        row.setTag(R.id.initialValue, field.getInstance().getStringValue());
        if (addSeparator) {
            row.setBackgroundColor(getResources().getColor(R.color.common_action_bar_splitter));
        }
        addView(row);
        addView(getSeparator());
    }

    /**
     * Picks the picker dialog theme: AppTheme_Dialog when the context is an Activity whose exact
     * class is in the list (List.contains compares Class objects by equality, so subclasses don't
     * match), otherwise the Lollipop alert dialog theme.
     */
    private int getDialogThemeResId() {
        ArrayList<Class> buggyThemedDialogActivities = new ArrayList<>(Arrays.asList(
                AssetEditActivity.class,
                AssetNewActivity.class,
                CustomerNewActivity.class,
                LocationNewActivity.class,
                ContactNewActivity.class,
                CustomerEditDetailsActivity.class,
                ContactEditActivity.class,
                LocationEditActivity.class,
                ItemEditActivity.class,
                JobAssetTasksActivity.class));

        if (getContext() instanceof Activity &&
                buggyThemedDialogActivities.contains(((Activity)getContext()).getClass())) {
            return R.style.AppTheme_Dialog;
        }
        return R.style.PdfViewCtrlTabTheme_Dialog_Alert_Lollipop;
    }

    private LinearLayout getSeparator() {
        LinearLayout separator = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        separator.setLayoutParams(params);
        separator.setBackgroundColor(getResources().getColor(R.color.disabled_icon_color));

        return separator;
    }

    private void addEmptyRow(LayoutInflater inflater) {
        View row = inflater.inflate(R.layout.custom_fields_empty, null);
        addView(row);
        addView(getSeparator());
    }

    /**
     * A field is editable only when the caller allowed editing, the declaration isn't read-only on
     * device, and the job, if any, is neither locked for this user nor completed. For example,
     * with editable true and a writable declaration, a completed job still gives false; with no
     * job only the first two checks count.
     */
    private boolean isFieldEditable(CustomFieldDeclaration declaration) {
        boolean readOnlyEditable = false;
        if (job != null) {
            readOnlyEditable = job.isLockedForCurrentUser() || job.isCompleted();
        }

        return this.editable && !declaration.isReadonlyOnDevice() && !readOnlyEditable;
    }

    public void rebuildFields() {
        // Delete all content
        for (int i = getChildCount() - 1; i >= 0; --i) {
            this.removeViewAt(i);
        }

        // Rebuild everything
        populateFields();
    }

    /**
     * Requires load to have run, since model and originalValues are null before it. After the
     * length and flag checks, each live entry is matched with the first snapshot entry sharing its
     * declaration_ref and their values are compared as strings. A live entry whose ref has no
     * match in the snapshot does not count as a change, so the method returns false once every
     * matched pair agrees.
     */
    @Override
    public boolean isDirty() {
        // quick check - if lengths differ, it's dirty
        JSONArray fields = model.getCustomFields();
        int fieldsLength = model.getCustomFields().length();
        int originalLength = originalValues.length();
        if (fieldsLength != originalLength) {
            return true;
        }

        // set when the values changed between two loads
        if (dirty) {
            return true;
        }

        // at this point there's the same # of fields
        // compare more strictly
        for (int i = 0; i < fieldsLength; ++i) {
            JSONObject field = fields.optJSONObject(i);
            // Non-object entries are skipped on both sides.
            if (field == null) {
                continue;
            }

            String fieldRef = field.optString("declaration_ref");
            String fieldValue = field.optString("value");

            for (int j = 0; j < originalLength; ++j) {
                JSONObject originalField = originalValues.optJSONObject(j);
                if (originalField == null) {
                    continue;
                }

                String originalFieldRef = originalField.optString("declaration_ref");
                String originalFieldValue = originalField.optString("value");

                if (fieldRef.equals(originalFieldRef)) {
                    if (!fieldValue.equals(originalFieldValue)) {
                        // field changed, return dirty
                        return true;
                    }
                    else {
                        // field found, exit loop early
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An Item with no parent gets an item binding so reads and writes have a target. The snapshot
     * is replaced on each call, and dirty records whether it differed from the previous load's
     * snapshot.
     */
    public void load(Model model, Model parentModel, Job job, boolean editable) {
        this.model = model;
        this.parentModel = parentModel;

        if (this.model instanceof Item &&
                null == parentModel) {
            // if this is an item model with no parentModel,
            // create a mock item binding for populating into
            JSONObject itemJson = new JSONObject();
            try {
                itemJson.put("uuid", "mock");
                itemJson.put("accomplished_ref", "mock");
                itemJson.put("product_ref", "mock");
                itemJson.put("quantity", "mock");
                itemJson.put("unit_price", "mock");
                itemJson.put("unit_cost", "mock");
                // The item's own field array becomes the binding's custom_fields, which
                // populateFields and writeFieldValue then use.
                itemJson.put("custom_fields", this.model.getCustomFields());

                this.itemBind = new Bind(itemJson);
            } catch (JSONException e) {
                // On failure itemBind is left as it was.
                e.printStackTrace();
            }
        }

        this.job = job;
        this.editable = editable;

        // Same clearing as rebuildFields, done before the snapshot is taken.
        removeAllViews();
        try {
            JSONArray oldOriginalValues = originalValues;
            // Parsing the array's string form gives a separate copy, so later edits to the model's
            // array leave the snapshot unchanged.
            originalValues = new JSONArray(this.model.getCustomFields().toString());
            dirty = false;

            if ((null != oldOriginalValues) &&
                    !CustomFieldUtils.areFieldArraysEqual(oldOriginalValues, originalValues, false)) {
                dirty = true;
            }
        }
        catch (JSONException e) {}

        // Add some padding between the details and the fields
        setPadding(0, 16, 0, 0);

        populateFields();
    }

    /**
     * Does nothing until load has supplied a model. Instances come from the parent's array when
     * there is a parent, from itemBind for an Item without one, and otherwise from the model
     * itself; each is paired with its declaration and rendered by field type.
     */
    private void populateFields() {
        if (this.model == null) {
            return;
        }

        // Grab the declarations
        CustomFieldDeclarationMap declarations = Entities.getInstance().getCustomFieldDeclarations(model.getTypeName());

        // Grab the fields
        List<CustomFieldInstance> fields = CustomFieldUtils.parseInstancesForType
                (model.getTypeName(), parentModel != null ?
                        parentModel.getCustomFields() : (model instanceof Item ?
                        itemBind.getCustomFields() : this.model.getCustomFields()));

        // Render them into a table
        boolean hasFields = fields.size() > 0;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (hasFields) {
            for (CustomFieldInstance instance : fields) {
                CustomFieldDeclaration declaration = declarations.findDeclaration(instance);
                final CustomField field = new CustomField(declaration, instance);

                // A field type not listed here produces no row.
                switch (declaration.getFieldType()) {
                    case CheckBox:
                        addCheckBoxField(declaration, field, instance, inflater);
                        break;
                    case Dropdown:
                        addDropdownField(declaration, field, instance, inflater);
                        break;
                    case Text:
                        addTextField(declaration, field, inflater, false);
                        break;
                    case Number:
                        addTextField(declaration, field, inflater, true);
                        break;
                    case Date:
                        addDateField(declaration, field, inflater);
                        break;
                    case Time:
                        addTimeField(declaration, field, inflater);
                        break;
                }
            }
        }
        else {
            // Add an empty row only when deletion is enabled or for items, jobs and tasks
            if (deletionEnabled
                    || model instanceof Item
                    || model instanceof Job
                    || model instanceof Task) {
                addEmptyRow(inflater);
            }
        }
    }

    /**
     * A row tap writes the opposite of the box's current state and flips the box only if the write
     * succeeds; for example an unchecked box writes true, then becomes checked. A tap on the box
     * itself has already toggled it, so its new state is written directly.
     */
    private void addCheckBoxField(final CustomFieldDeclaration declaration, final CustomField field, CustomFieldInstance instance, LayoutInflater inflater) {
        View row = inflater.inflate(R.layout.custom_fields_check_box, null);
        final CheckBox checkBox = (CheckBox)row.findViewById(R.id.checkbox);
        // Each inflated copy gets its own id, so rows built from the same layout don't share one.
        checkBox.setId(View.generateViewId());
        checkBox.setChecked(instance.getBooleanValue());
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomField field = (CustomField)v.getTag();
                if (writeFieldValue(field, !checkBox.isChecked())) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            }
        });

        checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View cb) {
                // Assumes the check box sits two levels below the row that carries the CustomField
                // tag.
                CustomField field = (CustomField)((View)cb.getParent().getParent()).getTag();
                writeFieldValue(field, checkBox.isChecked());
            }
        });

        // The box and the row both follow isFieldEditable, which also covers a locked or
        // completed job.
        checkBox.setEnabled(isFieldEditable(declaration));
        row.setEnabled(isFieldEditable(declaration));

        addFieldRow(row, declaration.getKey(), field, false);
    }

    /**
     * An editable field gets an EditText filled by CustomFieldUtils and written on every change. A
     * read-only field shows a TextView instead: a Number field shows its BigDecimal text or an
     * empty string for null, any other field shows its string value, and Text values get clickable
     * links when linksEnabled is on.
     */
    private void addTextField(final CustomFieldDeclaration declaration, final CustomField field, LayoutInflater inflater, boolean isNumberField) {
        View row = inflater.inflate(R.layout.custom_fields_text, null);
        final EditText editText = (EditText)row.findViewById(R.id.value);
        final TextView textView = (TextView)row.findViewById(R.id.value_textview);

        if (isFieldEditable(declaration)) {
            editText.setId(View.generateViewId());
            CustomFieldUtils.populateEditText(field, editText);
            editText.setEnabled(true);
            // Each keystroke calls writeFieldValue, so with autoSave on, every change that alters
            // the stored value triggers a save.
            editText.addTextChangedListener(new FieldTextWatcher(field, row));

            if (textView != null) textView.setVisibility(View.GONE);
        } else {
            if (textView != null) {
                String displayValue = "";
                if (field.getDeclaration().getFieldType() == CustomFieldDeclaration.FieldType.Number) {
                    BigDecimal number = field.getInstance().getNumberValue();
                    displayValue = number == null ? "" : number.toString();
                } else {
                    displayValue = field.getInstance().getStringValue();
                }
                textView.setText(displayValue);
                textView.setId(View.generateViewId());

                editText.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);

                if (linksEnabled == true &&
                        field.getDeclaration().getFieldType() == CustomFieldDeclaration.FieldType.Text) {

                    SpannableString spannableString = new SpannableString(textView.getText());
                    // Linkify.ALL marks web addresses, email addresses, phone numbers and map
                    // addresses; the movement method makes those spans respond to taps.
                    Linkify.addLinks(spannableString, Linkify.ALL);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(spannableString);
                }
            }
        }
        addFieldRow(row, declaration.getKey(), field, true);
    }

    /**
     * Only onTextChanged acts, passing the whole current text to writeFieldValue.
     */
    private class FieldTextWatcher implements TextWatcher {
        CustomField field;
        View view;
        FieldTextWatcher(CustomField field, View view) {
            this.field = field;
            this.view = view;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            writeFieldValue(field, s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Shows the stored date in the system date pattern (falling back to "MM-DD-YYYY"), upper-cased
     * before DateTime.format; a null date leaves the text empty so the hint shows. A tap records
     * this field and view as pending and opens the date picker seeded with the value read when the
     * row was built.
     */
    private void addDateField(final CustomFieldDeclaration declaration, final CustomField field, LayoutInflater inflater) {
        View row = inflater.inflate(R.layout.custom_fields_date_field, null);
        final TextView textView = (TextView)row.findViewById(R.id.value);
        textView.setId(View.generateViewId());
        final DateTime dateTime = field.getInstance().getDateValue();
        textView.setText( (dateTime == null) ? null : dateTime.format(DateUtils.getSystemDateFormat(getContext(), "MM-DD-YYYY")
                                .toUpperCase(Locale.getDefault()), Locale.getDefault()));
        textView.setHint(R.string.field_due_date_hint);

        if (isFieldEditable(declaration)) {
            textView.setEnabled(true);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingField = field;
                    pendingView = textView;
                    setupDatePicker(dateTime);
                }
            });
        } else {
            textView.setEnabled(false);
        }
        addFieldRow(row, declaration.getKey(), field, true);
    }

    /**
     * The spinner lists the declaration's options and preselects the stored value. indexOf returns
     * -1 when the value is blank or not among the options, and the hint "--" is shown only for a
     * blank value. A selection is written back, and the spinner is re-selected and the hint
     * cleared only if the write succeeds.
     */
    private void addDropdownField(final CustomFieldDeclaration declaration, final CustomField field, CustomFieldInstance instance, LayoutInflater inflater) {
        // First build an adapter for the spinner
        List<String> options = declaration.getOptions();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getContext(), R.layout.dropdown_textview, options);
        adapter.setDropDownViewResource(R.layout.dropdown_textview_item);

        // Build the row for this field
        View row = inflater.inflate(R.layout.custom_fields_dropdown, null);
        final MaterialSpinner spinner = (MaterialSpinner)row.findViewById(R.id.spinner);

        if (StringUtils.isBlank(instance.getStringValue())) {
            spinner.setHint("--");
        }
        else {
            spinner.setHint(null);
        }

        spinner.setId(View.generateViewId());
        spinner.setAdapter(adapter);
        int index = options.indexOf(instance.getStringValue());
        // false skips the selection animation.
        spinner.setSelection(index, false);
        spinner.setEnabled(isFieldEditable(declaration));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == AdapterView.INVALID_POSITION) {
                    return;
                }

                // Assumes the spinner's direct parent is the row carrying the CustomField tag.
                CustomField field = (CustomField)((View)parent.getParent()).getTag();
                if (writeFieldValue(field, adapter.getItem(position))) {
                    spinner.setSelection(position);
                    spinner.setHint(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        addFieldRow(row, declaration.getKey(), field, false);
    }

    /**
     * Reuses the date row layout but shows the stored time formatted for the device locale, and
     * opens the time picker on tap.
     */
    private void addTimeField(final CustomFieldDeclaration declaration, final CustomField field, LayoutInflater inflater) {
        View row = inflater.inflate(R.layout.custom_fields_date_field, null);
        final TextView textView = (TextView)row.findViewById(R.id.value);
        textView.setId(View.generateViewId());
        final DateTime dateTime = field.getInstance().getTimeValue();
        textView.setText(dateTime != null ? DateUtils.formatLocalTime(getContext(), dateTime) : "");
        textView.setHint(R.string.field_due_time_hint);

        if (isFieldEditable(declaration)) {
            textView.setEnabled(true);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingField = field;
                    pendingView = textView;
                    setupTimePicker(dateTime);
                }
            });
        } else {
            textView.setEnabled(false);
        }
        addFieldRow(row, declaration.getKey(), field, true);
    }

    /**
     * Shared between opening a picker and applyPickedDateTime, which treats a non-null pickedDate
     * as a date pick and anything else as a time pick.
     */
    Calendar pickedDate;
    int pickedHour;
    int pickedMinute;
    CustomField pendingField;
    TextView pendingView;
    /**
     * Seeds the dialog with the stored date in the default time zone, or with the current moment
     * when there is none; the dialog takes Calendar's zero-based month as is.
     */
    private void setupDatePicker(DateTime dateTime) {
        Date date = null;
        if (dateTime != null) {
            date = new Date(dateTime.getMilliseconds(TimeZone.getDefault()));
        }
        else {
            date = new Date();
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                CustomFieldsTableLayoutLegacy.this.onDateSet(calendar, view, year, monthOfYear, dayOfMonth);
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(getContext(), getDialogThemeResId(),
                dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    private void onDateSet(Calendar calendar, DatePicker view, int year, int month, int dayOfMonth) {
        // Only the date parts change; the seeded hour and minute stay in the calendar.
        calendar.set(year, month, dayOfMonth);
        pickedDate = calendar;
        applyPickedDateTime();
    }

    /**
     * Seeds the dialog from the stored time or the current moment, in 24-hour mode when the system
     * setting asks for it.
     */
    private void setupTimePicker(DateTime dateTime) {
        Date date = null;
        if (dateTime != null) {
            date = new Date(dateTime.getMilliseconds(TimeZone.getDefault()));
        }
        else {
            date = new Date();
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                CustomFieldsTableLayoutLegacy.this.onTimeSet(view, hourOfDay, minute);
            }
        };

        boolean use24 = DateFormat.is24HourFormat(getContext());
        TimePickerDialog dialog = new TimePickerDialog(getContext(), getDialogThemeResId(),
                timeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), use24);

        dialog.show();
    }

    private void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.pickedHour = hourOfDay;
        this.pickedMinute = minute;
        applyPickedDateTime();
    }

    /**
     * Date branch: shows the date in the system pattern and stores year, month and day joined by
     * hyphens, with month converted from Calendar's zero-based value by adding 1 and no zero
     * padding. Time branch: shows zero-padded hours and minutes but stores them unpadded with
     * ":00" seconds, so 9:05 shows "09:05" and stores "9:5:00". Pending state is then cleared and
     * the table rebuilt from the stored values.
     */
    public void applyPickedDateTime() {
        if (pickedDate != null && pendingField != null) {
            DateTime dateTime = DateTime.forInstant(pickedDate.getTimeInMillis(), Calendar.getInstance().getTimeZone());
            pendingView.setText(dateTime.format(DateUtils.getSystemDateFormat(getContext(), "MM-DD-YYYY")
                    .toUpperCase(Locale.getDefault()), Locale.getDefault()));

            String value = pickedDate.get(Calendar.YEAR) + "-" + (pickedDate.get(Calendar.MONTH)+1)+ "-" + pickedDate.get(Calendar.DATE);
            writeFieldValue(pendingField, value);
        }
        else {
            String hourStr = pickedHour<10? ("0"+String.valueOf(pickedHour)):String.valueOf(pickedHour);
            String minuteStr = pickedMinute<10?("0"+String.valueOf(pickedMinute)):String.valueOf(pickedMinute);
            String timeStr = hourStr+":"+minuteStr;
            String value = String.valueOf(pickedHour) + ":" + String.valueOf(pickedMinute) + ":00";
            pendingView.setText(timeStr);
            writeFieldValue(pendingField, value);
        }
        // pickedHour and pickedMinute aren't cleared, but each time pick overwrites both before
        // this runs.
        pendingField = null;
        pendingView = null;
        pickedDate = null;
        rebuildFields();
    }

    /**
     * Returns true when the array was processed without a JSON error, even if nothing changed.
     * Returns false for a Task with no parent, for a Number that doesn't parse as a number, or when
     * a JSON error occurs. A save happens only when a value actually changed and autoSave is on.
     */
    private boolean writeFieldValue(CustomField field, Object value) {
        boolean saveRequired = false;
        boolean changed = false;
        boolean valid = false;
        // Item and Task fields live in their parent or in the item binding, never in the model
        // itself.
        boolean updateModel = !((model instanceof Item) ||
                (model instanceof Task));
        if ((model instanceof Task)) {
            if (parentModel == null) {
                return false;
            }
        }
        // Reads from the model when updateModel is true, otherwise from the parent, or from
        // itemBind when there is no parent.
        Model fieldUpdatingModel = (updateModel) ? model : (parentModel != null) ? parentModel : itemBind;
        JSONArray fields = fieldUpdatingModel.getCustomFields();
        try {
            for (int i = 0; i < fields.length(); i++) {
                JSONObject fieldJson = fields.getJSONObject(i);
                // Only the first entry for this declaration is updated; if none matches, nothing
                // changes but the array is still written back and the method returns true.
                if(fieldJson.get("declaration_ref").equals(field.getDeclaration().getUuid())) {
                    if(!fieldJson.getString("value").equals(value)) {
                        if (field.getDeclaration().getFieldType() == CustomFieldDeclaration.FieldType.Number) {
                            try{
                                // Number values are stored as decimals, and null once cleared, as
                                // CustomFieldInstance reads and sends them. Partial text such as
                                // "-" or "." fails to parse and leaves the stored value as it was.
                                String text = value.toString();
                                fieldJson.put("value", StringUtils.isBlank(text) ? JSONObject.NULL : new BigDecimal(text));
                            } catch (NumberFormatException numex) {
                                return false;
                            }
                        } else {
                            fieldJson.put("value", value);
                        }
                        changed = true;
                    }
                    break;
                }
            }

            // With a parent, the array goes to itemBind when one exists, otherwise to the parent
            // reloaded by ModelUtils; the reloaded parent, when non-null, replaces the held one
            // and receives the array read from the earlier parent.
            if (updateModel && parentModel == null) {
                model.setCustomFields(fields);
            }
            else {
                // Write back to the item binding when present, otherwise to the reloaded parent model
                if (itemBind != null) {
                    itemBind.setCustomFields(fields);
                }
                else {
                    Model reloadModel = ModelUtils.reloadModel(parentModel);
                    if (reloadModel != null) parentModel = reloadModel;
                    parentModel.setCustomFields(fields);
                }
            }

            valid = true;
            saveRequired = changed;
        }
        catch (JSONException modelException) {
            // valid is still false here, so a JSON error returns false and never saves.
            return valid;
        }

        // If the field value has changed, save the model
        if (saveRequired && autoSave) {
            saveModel();
        }

        return valid;
    }

    /**
     * With autoSave off, edits stay in memory until the caller calls saveModel.
     */
    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    /**
     * Read when rows are built, so a change takes effect only at the next load or rebuild.
     */
    public void setDeletionEnabled(boolean enabled) {
        deletionEnabled = enabled;
    }

    /**
     * Read when read-only text rows are built, so a change shows only after the next load or
     * rebuild.
     */
    public void setLinksEnabled(boolean enabled) {
        this.linksEnabled = enabled;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == View.VISIBLE) {
            rebuildFields();
        }
    }

    /**
     * Item and Task save their parent, which must be a Bind or an Accomplished respectively. An
     * Item without a parent is not saved here. Any other model type falls through to saving the job.
     */
    public void saveModel() {
        if (model instanceof Item) {
            if (parentModel != null) {
                FaDataStores.getInstance().bindStore.save((Bind)parentModel);
            }
        }
        else if (model instanceof Asset) {
            FaDataStores.getInstance().assetStore.save((Asset)model);
        }
        else if (model instanceof Customer) {
            FaDataStores.getInstance().customerStore.save((Customer)model);
        }
        else if (model instanceof Contact) {
            FaDataStores.getInstance().contactStore.save((Contact)model);
        }
        else if (model instanceof Location) {
            FaDataStores.getInstance().locationStore.save((Location)model);
        }
        else if (model instanceof Task) {
            // The parent must be an Accomplished here, or the cast throws.
            FaDataStores.getInstance().accomplishedStore.save((Accomplished)parentModel);
        }
        else {
            FaDataStores.getInstance().jobStore.save(job);
        }
    }
}
