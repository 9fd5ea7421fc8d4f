/*
 * Shows a model's custom fields as table rows, one for each parsed instance, and writes edits back
 * into the custom-field JSON array. Each row is a checkbox, dropdown, date, time, text or number
 * row, chosen by the field's declaration. loadData sets the model, its optional link and the job,
 * takes a JSON snapshot for isDirty, and builds the rows; rebuild clears and refills them, and
 * also runs whenever the view becomes visible. Values are read from and written to getValueSource,
 * and every edit goes through writeFieldValue, which updates the matching entry, hands the array
 * to its owner and, with autoSave on, saves through saveToStore. Date and time pickers share
 * pendingField, pendingView and the picked values, which applyPickedDateTime consumes.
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
import android.view.ViewGroup;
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
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomField;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldDeclarationMap;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.LogentriesUtils;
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

/**
 * Needs loadData before use: until then model is null, so populateFields adds nothing, and isDirty
 * has no snapshot to read.
 */
public class CustomFieldsTableLayout extends TableLayout {

    /**
     * Record whose type selects the declarations and the store in saveToStore; unless it is an
     * Item or Task, it also holds the values.
     */
    private Model model;
    /**
     * Link holding an Item's or Task's values once set; saveToStore saves it as a Bind or an
     * Accomplished, and writeFieldValue reloads it through ModelUtils before writing to it.
     */
    private Model linkedModel;
    /**
     * Bind built by loadData from an unlinked Item's own custom fields; attachBind moves its
     * fields onto a real link and clears it.
     */
    private Model itemBind;
    /**
     * When set, a completed or cancelled job makes every field read-only, and saveToStore saves it
     * for model types it does not list.
     */
    private Job job;
    private boolean editable;
    private boolean linksEnabled = true;
    /**
     * When false, writeFieldValue only updates the JSON and the caller has to call saveToStore.
     */
    private boolean autoSave = true;
    /**
     * Controls whether rows keep a working delete button and whether an empty table still gets a
     * placeholder row.
     */
    private boolean deletionEnabled = false;
    private OnBarcodeRequestListener barcodeListener;

    /**
     * Deep copy of the value source's custom fields taken in loadData; isDirty compares the live
     * array against it.
     */
    JSONArray snapshot;
    /**
     * Set by loadData when the fields changed between two loads, so isDirty still reports a change
     * after the snapshot is retaken.
     */
    private boolean dirty = false;

    /**
     * Row a date or time picker was opened for; the row's click handler sets it and
     * applyPickedDateTime clears it.
     */
    CustomField pendingField;
    TextView pendingView;
    /**
     * Non-null only between a date being chosen and applyPickedDateTime, which uses it to tell a
     * date pick from a time pick.
     */
    Calendar pickedDate;
    int pickedHour;
    int pickedMinute;

    /**
     * Receives the EditText of a barcode-scannable text row whose entry buttons were tapped.
     */
    public interface OnBarcodeRequestListener {
        void onBarcodeRequested(EditText target);
    }

    /**
     * Attached to a text row's entry buttons, whose tag addTextField sets to the row's EditText; a
     * click with any other tag is ignored.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null || !(v.getTag() instanceof EditText)) {
                return;
            }

            EditText target = (EditText) v.getTag();
            if (target != null) {
                notifyBarcodeRequest(target);
            }
        }
    };

    /**
     * Bound to each row's delete button only when deletion is enabled; the button's tag is the
     * declaration uuid.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String declarationGuid = (String) v.getTag();
            if (declarationGuid == null) {
                return;
            }

            // let's remove the view from the table
            int viewCount = getChildCount();
            View targetView = null;
            // Only the first row tagged with a CustomField of that declaration is removed; rows
            // without such a tag, such as the placeholder, are skipped.
            for (int i = 0; i < viewCount; i++) {
                View child = getChildAt(i);

                if (child.getTag() == null || !(child.getTag() instanceof CustomField)) {
                    continue;
                }

                CustomField field = (CustomField) child.getTag();
                if (declarationGuid.equals(field.getDeclaration().getUuid())) {
                    targetView = child;
                    break;
                }
            }

            if (targetView != null) {
                removeView(targetView);
            }

            // and now we find the custom field with this declaration to remove
            JSONArray customFields = model.getCustomFields();
            int indexToRemove = -1;

            // Entries are matched on declaration_ref and only the first match is dropped. The
            // change goes to model itself, not to the value source, and nothing is saved to the
            // store here.
            for (int index = 0, count = model.getCustomFields().length(); index < count; index++) {
                JSONObject field = customFields.optJSONObject(index);
                if (declarationGuid.equals(field.optString("declaration_ref"))) {
                    indexToRemove = index;
                    break;
                }
            }

            if (indexToRemove != -1) {
                customFields.remove(indexToRemove);
                model.setCustomFields(customFields);
            }

            // Rebuilding redraws every row from the value source's array.
            rebuild();
        }
    };

    public CustomFieldsTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Writes a line count into the row's count_text, if the layout has one, using the plural
     * resource so one line and several lines read correctly.
     */
    private void setCountText(View field, String count) {
        TextView mTextViewCount = field.findViewById(R.id.count_text);
        if (mTextViewCount != null) {
            int lineCount = StringUtils.countNonBlankLines(count);
            mTextViewCount.setText(getResources().getQuantityString(R.plurals.custom_field_lines_count, lineCount, lineCount));
        }
    }

    /**
     * The app dialog theme is used only when the hosting activity's class is exactly one of these.
     * List.contains compares Class objects by equality, so subclasses do not match. Other
     * activities, and contexts that are not an Activity, get the alert theme.
     */
    private int getDialogThemeResId() {
        ArrayList<Class<?>> themeList = new ArrayList<>(Arrays.asList(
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

        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            if (themeList.contains(activity.getClass())) {
                return R.style.AppTheme_Dialog;
            } else {
                return R.style.PdfViewCtrlTabTheme_Dialog_Alert_Lollipop;
            }
        }

        return R.style.PdfViewCtrlTabTheme_Dialog_Alert_Lollipop;
    }

    /**
     * Builds a full-width line one pixel high in the separator color.
     */
    private LinearLayout getSeparator() {
        LinearLayout separator = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        separator.setLayoutParams(params);
        separator.setBackgroundColor(getResources().getColor(R.color.custom_fields_separator));

        return separator;
    }

    /**
     * Sets the title and shows or hides the delete button. The CustomField tag set here is what
     * the row click handlers, the dropdown listener and the delete lookup read back.
     */
    private void addFieldView(final View view, String title, final CustomField field, boolean addSeparator) {
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);

        ImageButton deleteButton = view.findViewById(R.id.btnDelete);
        if (deleteButton != null) {
            if (deletionEnabled) {
                // add a click listener
                deleteButton.setOnClickListener(deleteClickListener);

                // set the tag with the custom field declaration
                deleteButton.setTag(field.getDeclaration().getUuid());
            }
            else {
                deleteButton.setVisibility(View.GONE);
            }
        }

        view.setTag(field);
        // The stored string at build time is kept under its own tag key next to the field.
        view.setTag(R.id.original_value, field.getInstance().getStringValue());

        // Whatever the flag name suggests, this only paints the row background; date, time and
        // text rows pass true, checkbox and dropdown rows pass false.
        if (addSeparator) {
            view.setBackgroundColor(getResources().getColor(R.color.menu_icon));
        }

        addView(view);
    }

    /**
     * Placeholder row used when there are no field instances.
     */
    private void addEmptyView(final LayoutInflater inflater) {
        final View view = inflater.inflate(R.layout.custom_field_empty, null);
        addView(view);
    }

    /**
     * A field takes edits only when the table is editable, the declaration is not read-only on
     * device, and any job is neither completed nor cancelled; with no job only the first two
     * count. Example: editable table, writable declaration and completed job give false.
     */
    private boolean isFieldEditable(CustomFieldDeclaration declaration) {

        boolean isJobActive = true;
        if (job != null) {
            isJobActive = !(job.isCompleted() || job.isCancelled());
        }

        return (editable && !declaration.isReadonlyOnDevice() && isJobActive);
    }

    /**
     * Where the values live: an Item's or a Task's link when one is set, itemBind for an unlinked
     * Item, and otherwise the model itself.
     */
    private Model getValueSource() {
        if (model instanceof Item || model instanceof Task) {
            if (linkedModel != null) return linkedModel;
            if (itemBind != null) return itemBind;
        }
        return model;
    }

    /**
     * The calendar is the one setupDatePicker opened with, so setting year, month and day keeps
     * its hour and minute. Storing it in pickedDate is what sends applyPickedDateTime down the
     * date branch.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener(final Calendar pickedDateTime) {
        return new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                pickedDateTime.set(year, monthOfYear, dayOfMonth);
                pickedDate = pickedDateTime;

                applyPickedDateTime();
            }
        };
    }

    /**
     * Only records hour and minute; pickedDate stays null, which makes applyPickedDateTime take
     * the time branch.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                pickedHour = hour;
                pickedMinute = minute;

                applyPickedDateTime();
            }
        };
    }

    private void notifyBarcodeRequest(EditText target) {
        if (barcodeListener != null) {
            barcodeListener.onBarcodeRequested(target);
        }
    }

    /**
     * Each instance's declaration is resolved through declarationMap.findDeclaration, and its
     * field type picks the row builder; a type without a case adds no row.
     */
    private void populateFields() {

        // Rebuilds before loadData land here and add no rows.
        if (model == null) return;

        CustomFieldDeclarationMap declarationMap = Entities.getInstance().getCustomFieldDeclarations(model.getTypeName());
        // Instances come from getValueSource. Declarations are always looked up by the model's
        // type.
        List<CustomFieldInstance> fieldInstances = CustomFieldUtils.parseInstancesForType(model.getTypeName(),
                getValueSource().getCustomFields());

        boolean hasFields = fieldInstances.size() > 0;

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (hasFields) {
            for (CustomFieldInstance fieldInstance : fieldInstances) {
                CustomFieldDeclaration declaration = declarationMap.findDeclaration(fieldInstance);
                final CustomField field = new CustomField(declaration, fieldInstance);

                // Select the correct view for this field type
                switch (declaration.getFieldType()) {
                    case CheckBox:
                        addCheckBoxField(declaration, field, fieldInstance, inflater);
                        break;
                    case Dropdown:
                        addDropdownField(declaration, field, fieldInstance, inflater);
                        break;
                    case Date:
                        addDateField(declaration, field, inflater);
                        break;
                    case Time:
                        addTimeField(declaration, field, inflater);
                        break;
                    case Text:
                        addTextField(declaration, field, inflater, false);
                        break;
                    case Number:
                        addTextField(declaration, field, inflater, true);
                        break;
                }
            }
        } else {
            // Add placeholder row if no custom fields, when we're deleteable or
            // a subclass of Item, Job, or Task
            if (deletionEnabled || model instanceof Item || model instanceof Job || model instanceof Task) {
                addEmptyView(inflater);
            }
        }
    }

    /**
     * Row clicks and box clicks both write, in different orders. The row handler writes the
     * negated state and toggles the box only when the write succeeds. A click on the box itself
     * has already toggled it, so that handler writes the new state as it is.
     */
    private void addCheckBoxField(CustomFieldDeclaration declaration,
                                  final CustomField field, final CustomFieldInstance fieldInstance, final LayoutInflater inflater) {
        final View view = inflater.inflate(R.layout.custom_field_checkbox, null);

        final CheckBox checkBox = view.findViewById(R.id.checkbox);
        // Each row gets a fresh generated id, so several inflated copies of one layout do not
        // share an id.
        checkBox.setId(View.generateViewId());
        checkBox.setTag(declaration.getKey());
        checkBox.setChecked(fieldInstance.getBooleanValue());

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle the checkbox only when the new value was stored
                CustomField field = (CustomField) v.getTag();
                if (writeFieldValue(field, !checkBox.isChecked())) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            }
        });

        checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read from the checkbox's grandparent, so the layout must keep the
                // box exactly two levels below the row that addFieldView tags.
                View refView = (View) v.getParent();
                View manifestView = (View) refView.getParent();
                CustomField field = (CustomField) manifestView.getTag();

                writeFieldValue(field, checkBox.isChecked());
            }
        });

        // the field must also not be read only
        checkBox.setEnabled(isFieldEditable(declaration));
        // Disabling the row as well stops the row-level toggle on read-only fields.
        view.setEnabled(isFieldEditable(declaration));

        addFieldView(view, declaration.getKey(), field, false);
    }

    /**
     * Editable dates get a clickable picker row and read-only ones a plain text row. Both format
     * with the pattern DateUtils.getSystemDateFormat returns, upper-cased to match date4j's
     * upper-case tokens such as YYYY and DD.
     */
    private void addDateField(CustomFieldDeclaration declaration,
                              final CustomField field, final LayoutInflater inflater) {
        final View view;
        if (isFieldEditable(declaration)) {
            view = inflater.inflate(R.layout.custom_field_date_time, null);
            final TextView dateSelect = view.findViewById(R.id.text);

            dateSelect.setId(View.generateViewId());
            dateSelect.setTag(declaration.getKey());

            // Captured once at build time: the picker opens on this value, and the rebuild after
            // each pick recreates the row with the new one.
            final DateTime dateTime = field.getInstance().getDateValue();
            dateSelect.setText(dateTime != null ? dateTime.format(DateUtils.getSystemDateFormat(getContext(), "MM-DD-YYYY").toUpperCase(Locale.getDefault()), Locale.getDefault()) : null);
            dateSelect.setHint(R.string.custom_field_hint_date);
            dateSelect.setEnabled(true);

            dateSelect.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pending pair tells applyPickedDateTime which field and text view the
                    // picked date belongs to.
                    pendingField = field;
                    pendingView = dateSelect;

                    setupDatePicker(dateTime);
                }
            });
        } else {
            view = inflater.inflate(R.layout.custom_field_read_only, null);
            final TextView textView = view.findViewById(R.id.text);
            textView.setId(View.generateViewId());

            DateTime dateTime = field.getInstance().getDateValue();
            if (dateTime != null) {
                textView.setText(dateTime.format(DateUtils.getSystemDateFormat(getContext(), "MM-DD-YYYY").toUpperCase(Locale.getDefault()), Locale.getDefault()));
            } else {
                textView.setText("");
            }
        }

        addFieldView(view, declaration.getKey(), field, true);
    }

    /**
     * A null value opens the picker on the current date. The Calendar's zero-based month is passed
     * straight through, because DatePickerDialog uses the same convention.
     */
    private void setupDatePicker(DateTime existingDateTime) {
        Date date = null;
        if (existingDateTime != null) {
            // date4j values carry no zone, so the stored value is read as local time in the
            // device's default zone.
            date = new Date(existingDateTime.getMilliseconds(TimeZone.getDefault()));
        } else {
            date = new Date();
        }

        // Create a Calendar set to the existing date, or to the current date
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Create a date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                getDialogThemeResId(),
                dateSetListener(calendar),
                // Set the date into the date picker
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Show date picker
        datePickerDialog.show();
    }

    /**
     * Works like the date picker but opens on the stored hour and minute, or the current time,
     * with a 12- or 24-hour clock following the device setting.
     */
    private void setupTimePicker(DateTime existingDateTime) {
        Date date = null;
        if (existingDateTime != null) {
            date = new Date(existingDateTime.getMilliseconds(TimeZone.getDefault()));
        } else {
            date = new Date();
        }

        // Create a Calendar set to the existing time, or to the current time
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Create a time picker dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                getDialogThemeResId(),
                timeSetListener(),
                // Set the time into the time picker
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getContext()));

        // Show time picker
        timePickerDialog.show();
    }

    /**
     * Editable dropdowns use a spinner over the declaration's options; read-only ones show the
     * stored string as plain text.
     */
    private void addDropdownField(CustomFieldDeclaration declaration,
                                  final CustomField field, final CustomFieldInstance fieldInstance, final LayoutInflater inflater) {
        final View view;

        final List<String> options = declaration.getOptions();

        if (isFieldEditable(declaration)) {
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    getContext(), R.layout.simple_spinner_item,
                    options);
            adapter.setDropDownViewResource(R.layout.custom_field_spinner_dropdown_item);

            view = inflater.inflate(R.layout.custom_field_dropdown, null);
            final MaterialSpinner spinner = view.findViewById(R.id.spinner);

            // A blank stored value shows the hint as a placeholder; once a value exists the hint
            // is removed.
            if (StringUtils.isBlank(fieldInstance.getStringValue())) {
                spinner.setHint("--");
            } else {
                spinner.setHint(null);
            }
            spinner.setId(View.generateViewId());
            spinner.setTag(declaration.getKey());
            spinner.setAdapter(adapter);
            // The selection is the stored value's index in the options, which is -1 when the value
            // is not among them; false turns off the selection animation.
            spinner.setSelection(options.indexOf(fieldInstance.getStringValue()), false);
            spinner.setEnabled(!declaration.isReadonlyOnDevice() && editable);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    if (position == AdapterView.INVALID_POSITION)
                        return;

                    // The field comes from the spinner's parent's tag, so the spinner must sit
                    // directly inside the tagged row.
                    View refView = (View) parent.getParent();
                    CustomField field = (CustomField) refView.getTag();

                    String newOptionValue = adapter.getItem(position);
                    // Selection and hint change only when the value was stored.
                    if (writeFieldValue(field, newOptionValue)) {
                        spinner.setSelection(position);
                        spinner.setHint(null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        } else {
            view = inflater.inflate(R.layout.custom_field_read_only, null);
            final TextView textView = view.findViewById(R.id.text);
            textView.setId(View.generateViewId());
            textView.setText(fieldInstance.getStringValue());
        }

        addFieldView(view, declaration.getKey(), field, false);
    }

    /**
     * Used for both Text and Number fields. Editable rows show an EditText whose every change is
     * written through FieldTextWatcher; read-only rows hide it and show the header text view
     * instead.
     */
    private void addTextField(CustomFieldDeclaration declaration,
                              CustomField field, final LayoutInflater inflater, boolean isNumeric) {
        View view = inflater.inflate(R.layout.custom_field_text, null);

        EditText editText = view.findViewById(R.id.text);
        TextView mTextView = view.findViewById(R.id.read_only_header);

        if (isFieldEditable(declaration)) {
            editText.setId(View.generateViewId());
            editText.setTag(declaration.getKey());

            CustomFieldUtils.populateEditText(field, editText);
            editText.setEnabled(true);
            // With autoSave on, each keystroke that changes the value is saved to the store.
            editText.addTextChangedListener(new FieldTextWatcher(field, view));
            if (mTextView != null) {
                mTextView.setVisibility(GONE);
            }

            // Scannable fields show the entry buttons and a line counter; the buttons carry the
            // EditText in their tag for editClickListener.
            if (declaration.isBarcodeScannable()) {
                ViewGroup entryButtons = view.findViewById(R.id.entry_buttons);
                if (entryButtons != null) {
                    entryButtons.setVisibility(View.VISIBLE);
                    entryButtons.setTag(editText);

                    entryButtons.setOnClickListener(editClickListener);
                }

                TextView mTextViewCount = view.findViewById(R.id.count_text);
                if (mTextViewCount != null) {
                    mTextViewCount.setVisibility(View.VISIBLE);
                }

                setCountText(view, editText.getText().toString());
            } else {
                ViewGroup clbFieldsView = view.findViewById(R.id.entry_buttons);
                if (clbFieldsView != null) {
                    clbFieldsView.setVisibility(View.GONE);
                }
            }
        } else {
            if (mTextView != null) {
                String fieldValue;
                // Number fields are shown from the parsed decimal, or an empty string when it is
                // null, while text fields show the raw string.
                if (field.getDeclaration().getFieldType() == CustomFieldDeclaration.FieldType.Number) {
                    BigDecimal numValue = field.getInstance().getNumberValue();
                    fieldValue = numValue == null ? "" : numValue.toString();
                } else {
                    fieldValue = field.getInstance().getStringValue();
                }
                mTextView.setText(fieldValue);
                mTextView.setId(View.generateViewId());

                editText.setVisibility(View.GONE);
                mTextView.setVisibility(View.VISIBLE);

                // Only Text fields are linkified. Linkify.ALL finds web, email, phone and map
                // patterns, and LinkMovementMethod makes the spans respond to taps.
                if (linksEnabled && field.getDeclaration().getFieldType() == CustomFieldDeclaration.FieldType.Text) {
                    // convert plain text urls to clickable links
                    SpannableString spannable = new SpannableString(mTextView.getText());
                    Linkify.addLinks(spannable, Linkify.ALL);

                    mTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    mTextView.setText(spannable);
                }

                if (declaration != null) {
                    if (declaration.isBarcodeScannable()) {

                        TextView mTextViewCount = view.findViewById(R.id.count_text);
                        if (mTextViewCount != null) {
                            mTextViewCount.setVisibility(View.VISIBLE);
                        }

                        setCountText(view, mTextView.getText().toString());
                    }
                }
            }
        }

        addFieldView(view, declaration.getKey(), field, true);
    }

    /**
     * The time is formatted once by DateUtils.formatLocalTime, or left as an empty string when
     * unset, and shown in either a picker row or a read-only row.
     */
    private void addTimeField(CustomFieldDeclaration declaration,
                              final CustomField field, final LayoutInflater inflater) {

        View view = null;

        final DateTime dateTime = field.getInstance().getTimeValue();
        String time = "";

        if (dateTime != null) {
            time = DateUtils.formatLocalTime(getContext(), dateTime);
        }

        if (isFieldEditable(declaration)) {
            view = inflater.inflate(R.layout.custom_field_date_time, null);
            final TextView dateSelect = view.findViewById(R.id.text);

            dateSelect.setId(View.generateViewId());
            dateSelect.setTag(declaration.getKey());

            dateSelect.setText(time);
            dateSelect.setHint(R.string.custom_field_hint_time);
            dateSelect.setEnabled(true);

            dateSelect.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting pendingField without touching pickedDate lets applyPickedDateTime
                    // treat the result as a time.
                    pendingField = field;
                    pendingView = dateSelect;

                    setupTimePicker(dateTime);
                }
            });
        } else {
            view = inflater.inflate(R.layout.custom_field_read_only, null);
            final TextView textView = view.findViewById(R.id.text);
            textView.setId(View.generateViewId());
            textView.setText(time);
        }

        addFieldView(view, declaration.getKey(), field, true);
    }

    /**
     * Updates the first entry in the value source's array whose declaration_ref equals the
     * declaration uuid, hands the array back to its owner, and saves when a value changed and
     * autoSave is on. Returns false for a Task with no link, for an unparsable number, or on a
     * JSONException; otherwise it returns true, also when nothing changed. The check uses
     * String.equals against the stored string, so a Boolean or an Editable never compares equal
     * and is always written.
     */
    private boolean writeFieldValue(CustomField field, Object value) {

        boolean valueWritten = false;

        // Item and Task values never go back onto the model itself.
        boolean updateModel = model instanceof Item || model instanceof Task ? false : true;

        // A Task without its link has nowhere to keep values, so nothing is written and the caller
        // sees false.
        if (model instanceof Task && linkedModel == null) {
            return false;
        }

        Model targetModel = getValueSource();
        JSONArray customFields = targetModel.getCustomFields();

        try {
            for (int i = 0; i < customFields.length(); i++) {

                JSONObject instance = customFields.getJSONObject(i);
                if (instance.get("declaration_ref").equals(field.getDeclaration().getUuid())) {

                    if (!instance.getString("value").equals(value)) {
                        if (field.getDeclaration().getFieldType() == CustomFieldDeclaration.FieldType.Number) {
                            try {
                                // Number fields hold a decimal, and null once cleared, as
                                // CustomFieldInstance reads and sends them. Partial text such as
                                // "-" or "." makes BigDecimal throw, so the method returns false
                                // and leaves the stored value, the model and the store untouched.
                                String text = value.toString();
                                instance.put("value", StringUtils.isBlank(text) ? JSONObject.NULL : new BigDecimal(text));
                            } catch (NumberFormatException e) {
                                return valueWritten;
                            }
                        } else {
                            instance.put("value", value);
                        }

                        valueWritten = true;
                    }
                    break;
                }
            }

            // The array goes to the model for other types without a link, then to the temporary
            // Bind if there is one, and otherwise to the link. The link is reloaded first, so the
            // array lands on its current copy.
            if (updateModel && linkedModel == null) {
                model.setCustomFields(customFields);
            } else if (itemBind != null) {
                itemBind.setCustomFields(customFields);
            } else {

                Model updatedModel = ModelUtils.reloadModel(linkedModel);
                if (updatedModel != null) {
                    linkedModel = updatedModel;
                }

                linkedModel.setCustomFields(customFields);
            }

            // Only a real change triggers a save; an unchanged value skips the store.
            if (valueWritten && autoSave) {
                saveToStore();
            }

            // Reaching this point means the array was processed, so the result is true whether or
            // not the value differed.
            valueWritten = true;
        } catch (JSONException e) {
            return false;
        }

        return valueWritten;
    }

    /**
     * Saves the record that owns the values. For an Item that is the link as a Bind, and for a
     * Task the link as an Accomplished. Asset, Customer, Contact and Location save the model, and
     * every other model type saves the job.
     */
    public void saveToStore() {

        if (model instanceof Item) {
            FaDataStores.getInstance().bindStore.save((Bind) linkedModel);
        } else if (model instanceof Asset) {
            FaDataStores.getInstance().assetStore.save((Asset) model);
        } else if (model instanceof Customer) {
            FaDataStores.getInstance().customerStore.save((Customer) model);
        } else if (model instanceof Contact) {
            FaDataStores.getInstance().contactStore.save((Contact) model);
        } else if (model instanceof Location) {
            FaDataStores.getInstance().locationStore.save((Location) model);
        } else if (model instanceof Task) {
            FaDataStores.getInstance().accomplishedStore.save((Accomplished) linkedModel);
        } else {
            FaDataStores.getInstance().jobStore.save(job);
        }
    }

    /**
     * Writes the text on every change, not only when editing ends, and refreshes the line counter
     * for scannable fields.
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
            CustomFieldDeclaration declaration = field.getDeclaration();
            writeFieldValue(field, s);
            if (declaration != null) {
                if (declaration.isBarcodeScannable()) {
                    setCountText(view, s.toString());
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Reports a change when the array length differs from the snapshot, or when loadData saw a
     * change between loads. It also does so when an entry's value differs from the first snapshot
     * entry with the same declaration_ref. Entries whose ref is missing from the snapshot are not
     * compared. Example: current [A:1] against snapshot [A:2] gives true. Needs loadData to have
     * set the snapshot.
     */
    @Override
    public boolean isDirty() {

        JSONArray customFields = getValueSource().getCustomFields();
        JSONObject customField;

        String ref;
        String value;

        int customFieldCount = customFields.length();
        int customFieldSnapCount = snapshot.length();

        if (customFieldCount != customFieldSnapCount) {
            return true;
        }

        if (dirty) {
            return true;
        }

        for (int index = 0; index < customFieldCount; index++) {
            customField = customFields.optJSONObject(index);
            if (customField != null) {
                ref = customField.optString("declaration_ref");
                value = customField.optString("value");

                for (int snapIndex = 0; snapIndex < customFieldSnapCount; snapIndex++) {

                    JSONObject snapField = snapshot.optJSONObject(snapIndex);
                    if (snapField == null) {
                        continue;
                    }

                    String snapRef = snapField.optString("declaration_ref");
                    String snapValue = snapField.optString("value");

                    if (ref.equals(snapRef)) {
                        if (value.equals(snapValue)) {
                            break;
                        } else {
                            return true;
                        }
                    }
                }

            }
        }

        return false;
    }

    /**
     * Removes rows from last to first, then refills them from the current value source; a failure
     * while removing is reported and the refill still runs.
     */
    public void rebuild() {
        try {
            for (int index = getChildCount() - 1; index >= 0; index--) {
                removeViewAt(index);
            }
        } catch (Exception e) {
            CrashReporting.logException(e);
            LogentriesUtils.logMessageWithData("SIT-10517 Exception", e.getMessage());
        }

        populateFields();
    }

    /**
     * Rows are rebuilt every time the view becomes visible, so values changed while it was hidden
     * show up.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == View.VISIBLE) {
            rebuild();
        }
    }

    /**
     * Sets the sources, creates the temporary Bind for an unlinked Item, takes the snapshot and
     * builds the rows. editable applies to every row, together with each declaration's read-only
     * flag and the job's state.
     */
    public void loadData(Model model, Model linkedModel, Job job, boolean editable) {

        this.model = model;
        this.linkedModel = linkedModel;

        if (model instanceof Item) {

            if (linkedModel == null) {
                // The Bind gets fixed placeholder references and zero quantity and prices; for
                // this table only its custom_fields, taken from the item, matter.
                final JSONObject binder = new JSONObject();

                try {
                    binder.put("uuid", "mock");
                    binder.put("accomplished_ref", "mock");
                    binder.put("product_ref", "mock");
                    binder.put("quantity", BigDecimal.ZERO);
                    binder.put("unit_price", BigDecimal.ZERO);
                    binder.put("unit_cost", BigDecimal.ZERO);
                    binder.put("custom_fields", model.getCustomFields());

                    itemBind = new Bind(binder);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        this.job = job;
        this.editable = editable;

        removeAllViews();

        try {
            JSONArray previousSnapshot = snapshot;
            // The snapshot is parsed from the array's text, so later edits to the live array do
            // not reach it.
            snapshot = new JSONArray(getValueSource().getCustomFields().toString());
            dirty = false;

            // Comparing against the previous snapshot keeps a change made between two loads
            // visible to isDirty, which otherwise compares only against the new snapshot.
            if (previousSnapshot != null && !CustomFieldUtils.areFieldArraysEqual(previousSnapshot, snapshot, false)) {
                dirty = true;
            }
        } catch (JSONException e) {
        }

        // Raw pixels: 16 px of top padding, not scaled for density.
        setPadding(0, 16, 0, 0);

        populateFields();
    }

    /**
     * With autoSave off, edits stay in the JSON until saveToStore is called.
     */
    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void setBarcodeRequestListener(OnBarcodeRequestListener barcodeRequestListener) {
        this.barcodeListener = barcodeRequestListener;
    }

    public void setDeletionEnabled(boolean enable) {
        deletionEnabled = enable;
    }

    public void setLinksEnabled(boolean enable) {
        this.linksEnabled = enable;
    }

    /**
     * Moves the temporary Bind's fields onto a real link and drops the Bind, so later reads and
     * writes go to the link. Requires itemBind to be set, which loadData does for an unlinked
     * Item.
     */
    public void attachBind(Model linked) {

        Model updatedModel = ModelUtils.reloadModel(linked);
        // Falls back to the given model when reloadModel returns null.
        linked = updatedModel != null ? updatedModel : linked;

        linkedModel = linked;

        JSONArray fields = itemBind.getCustomFields();
        linkedModel.setCustomFields(fields);

        itemBind = null;

        rebuild();
    }

    /**
     * Called by the picker listeners. A null pickedDate means a time was picked: the display is
     * zero-padded, so hour 9 and minute 5 show as 09:05, and the value is stored as
     * hour:minute:00. Otherwise the local date is shown in the system format and stored as
     * year-month-day.
     */
    public void applyPickedDateTime() {
        final String time;
        if (pickedDate == null || pendingField == null) {
            int hour = pickedHour;
            int minute = pickedMinute;
            String hourText = hour < 10 ? "0" + String.valueOf(pickedHour) : String.valueOf(hour);
            String minuteText = minute < 10 ? "0" + String.valueOf(pickedMinute) : String.valueOf(minute);

            time = hourText + ":" + minuteText;

            final String serverTime = String.valueOf(pickedHour) + ":" + String.valueOf(pickedMinute) + ":00";

            pendingView.setText(time);

            writeFieldValue(pendingField, serverTime);
        } else {
            DateTime dateTime = DateTime.forInstant(pickedDate.getTimeInMillis(), Calendar.getInstance().getTimeZone());
            pendingView.setText(dateTime.format(DateUtils.getSystemDateFormat(getContext(), "MM-DD-YYYY").toUpperCase(Locale.getDefault()), Locale.getDefault()));

            // Calendar months start at 0, so January is stored as month 1; month and day are not
            // padded.
            final String date = String.valueOf(pickedDate.get(Calendar.YEAR)) + "-" + String.valueOf(pickedDate.get(Calendar.MONTH) + 1) + "-" + String.valueOf(pickedDate.get(Calendar.DAY_OF_MONTH));

            writeFieldValue(pendingField, date);
        }

        // Clearing the pending state keeps the next pick from reusing this row or date; pickedHour
        // and pickedMinute are simply overwritten by the next time pick.
        pendingField = null;
        pendingView = null;
        pickedDate = null;

        // The rebuild replaces the row, so its captured value and picker starting point match what
        // was stored.
        rebuild();
    }

    /**
     * Swaps the sources without rebuilding or retaking the snapshot. Rows keep showing the
     * previous data until rebuild, and isDirty compares the new source against the old snapshot.
     */
    public void setSources(Model model, Model linkedModel, Job job) {
        this.model = model;
        this.linkedModel = linkedModel;
        this.job = job;
    }

}
