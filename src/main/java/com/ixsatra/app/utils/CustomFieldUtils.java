/*
 * Moves custom field values between stored JSON arrays, model objects, the UI and display
 * summaries. Stored arrays are parsed into CustomFieldInstance objects by parseInstances, which
 * drops any element that fails validation against the type's declarations from Entities.
 * updateModelFields and updateAccomplishedFields then rebuild the array in declaration order and
 * save it through FaDataStores. normalizeFieldArray turns key-based objects into the
 * declaration_ref form, and collectFromViews reads edited values back from row views tagged with
 * CustomField objects. buildFieldSummaries and areFieldArraysEqual work on these arrays for
 * display and comparison.
 */
package com.ixsatra.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.utils.CustomFieldInstance.CustomFieldInstanceInvalidException;
import com.ixsatra.app.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hirondelle.date4j.DateTime;

/**
 * Utilities for handling {@link CustomField}s
 */
public class CustomFieldUtils {

    /**
     * Carries no message or cause.
     */
    public static class CustomFieldMigrationException extends Exception {

    }

    /**
     * Logged, not thrown, by collectFromViews when a date or time typed in the UI cannot be
     * parsed.
     */
    public static class CustomFieldInstanceSaveException extends Exception {
        public CustomFieldInstanceSaveException(String detail) {
            super(detail);
        }
    }


    /**
     * Works like updateModelFields, with four differences. It starts from the stored copy looked
     * up by updatedAcc's uuid, uses the task type's declarations, always saves, and logs failures
     * instead of throwing them.
     */
    public static void updateAccomplishedFields(ArrayList<String> keys, Task task, Accomplished updatedAcc) {
        try {
            Accomplished accomplished = FaDataStores.getInstance().accomplishedStore.get(updatedAcc.getUuid());

            CustomFieldDeclarationMap declarationMap = Entities.getInstance().getCustomFieldDeclarations(task.getTypeName());
            Hashtable<String, CustomFieldInstance> instancesTable = new Hashtable<>();

            for (CustomFieldInstance instance : parseInstancesForType(task.getTypeName(), accomplished.getCustomFields())) {
                // Keyed by declaration_ref; if two elements share a ref, the later one wins.
                instancesTable.put(instance.getDeclarationRef(), instance);
            }

            JSONArray arraysFields = new JSONArray();
            // Walks declarations rather than instances, so the output follows the declaration
            // map's iteration order. Example: with declarations A, B and C, a stored instance for
            // B and keys [C], the result is B's stored value followed by C's default; A is left
            // out.
            for (Map.Entry<String, CustomFieldDeclaration> entry : declarationMap.entrySet()) {
                if (instancesTable.containsKey(entry.getKey()))
                    arraysFields.put(instancesTable.get(entry.getKey()).toJson(entry.getValue()));
                else if (keys.contains(entry.getKey()))
                    arraysFields.put(entry.getValue().toCustomFieldInstance(declarationMap).toJson(entry.getValue()));
            }

            accomplished.setCustomFields(arraysFields);
            FaDataStores.getInstance().accomplishedStore.save(accomplished);

        } catch (JSONException | CustomFieldInstanceInvalidException e) {
            CrashReporting.recordException(e);
            Log.e("MobileApp", e.getMessage());
        }

    }

    public static void saveFields(ArrayList<String> customFieldInstances, Model model) throws JSONException, CustomFieldInstanceInvalidException {
        updateModelFields(customFieldInstances, model, true);

    }

    /**
     * Rebuild the custom field array in declaration order, adding default instances for the given keys, and optionally
     * store the model
     */
    public static void updateModelFields(ArrayList<String> customFieldInstances, Model model, boolean isArrayChanged) throws JSONException, CustomFieldInstanceInvalidException {
        JSONArray arraysFields;
        CustomFieldDeclarationMap declarationMap = Entities.getInstance().getCustomFieldDeclarations(model.getTypeName());

        Hashtable<String, CustomFieldInstance> instancesTable = new Hashtable<>();
        // Elements that failed validation were already dropped by parseInstances, so they do not
        // appear in the rebuilt array.
        for (CustomFieldInstance instance : parseInstancesForType(model.getTypeName(), model.getCustomFields())) {
            instancesTable.put(instance.getDeclarationRef(), instance);
        }

        arraysFields = new JSONArray();
        for (Map.Entry<String, CustomFieldDeclaration> entry : declarationMap.entrySet()) {
            // Same rebuild as in updateAccomplishedFields: keep stored instances, add a default
            // instance only for declarations named in customFieldInstances, and omit every other
            // declaration.
            if (instancesTable.containsKey(entry.getKey()))
                arraysFields.put(instancesTable.get(entry.getKey()).toJson(entry.getValue()));
            else if (customFieldInstances.contains(entry.getKey()))
                arraysFields.put(entry.getValue().toCustomFieldInstance(declarationMap).toJson(entry.getValue()));
        }

        model.setCustomFields(arraysFields);
        // Only these six model classes are saved. For any other Model the array is set on the
        // object but not persisted, and with isArrayChanged false nothing is saved.
        if (isArrayChanged) {
            if (model instanceof Job)
                FaDataStores.getInstance().jobStore.save((Job) model);
            else if (model instanceof Customer)
                FaDataStores.getInstance().customerStore.save((Customer) model);
            else if (model instanceof Item)
                FaDataStores.getInstance().itemStore.save((Item) model);
            else if (model instanceof Asset)
                FaDataStores.getInstance().assetStore.save((Asset) model);
            else if (model instanceof Contact)
                FaDataStores.getInstance().contactStore.save((Contact) model);
            else if (model instanceof Location)
                FaDataStores.getInstance().locationStore.save((Location) model);
        }
    }


    /**
     * Populate the {@link EditText} with value of Customfield.
     */
    public static void populateEditText(CustomField customField, EditText editText) {
        // Only Number and Text are handled; other field types leave the EditText unchanged.
        CustomFieldDeclaration dec = customField.getDeclaration();
        switch (dec.getFieldType()) {
            case Number:
                // Signed decimal input allows a "-" or "." on its own, which getNumberValue reads
                // as zero.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                BigDecimal number = customField.getInstance().getNumberValue();
                // A blank stored value gives a null number, leaving the field empty so the hint
                // shows.
                editText.setText(number == null ? null : number.toString());
                editText.setHint(R.string.custom_field_hint_number);
                break;
            case Text:
                editText.setText(customField.getInstance().getStringValue());
                editText.setHint(R.string.custom_field_hint_text);
                break;
        }
    }


    /**
     * Checks whether two CustomFieldInstance JSONArrays are equal. Elements in the cfi arrays are compared so as to ignore different order.
     * Each cfi insance contains a declaration_ref which points to the corresponding declaration, and we use this as a mean for comparison,
     * as equal values from different cfi arrays will have the same declaration_ref.
     *
     * @param compareValues indicates whether the values of the custom fields should be taken into account while comparing
     * @return true if both arrays are equal
     */
    public static boolean areFieldArraysEqual(JSONArray arrayA, JSONArray arrayB, boolean compareValues) {
        // Two null arrays count as equal, and a single null counts as different.
        if (arrayA == null && arrayB == null) {
            return true;
        } else if (arrayA == null || arrayB == null) {
            return false;
        } else if (arrayA.length() != arrayB.length()) {
            return false;
        } else {

            try {
                for (int i = 0; i < arrayA.length(); i++) {
                    JSONObject objA = arrayA.getJSONObject(i);
                    // at the beginning of each iteration, we assume that the elements are different
                    boolean areElementsEqual = false;

                    for (int j = 0; j < arrayB.length(); j++) {
                        JSONObject objB = arrayB.getJSONObject(j);

                        // optString turns a missing declaration_ref into "", so two elements that
                        // both lack one match each other.
                        if (StringUtils.equalsNullSafe(objA.optString("declaration_ref"), objB.optString("declaration_ref"))) {
                            // assume that given declaration_refs, then field instances must be equal unless value comparison is needed to prove otherwise
                            areElementsEqual = true;

                            if (compareValues) {
                                // Example: A=[{a,"1"},{b,"2"}] and B=[{b,"2"},{a,"1"}] gives true.
                                // If B's a holds "3", the result is false with compareValues and
                                // true without it.
                                areElementsEqual = StringUtils.equalsNullSafe(objA.optString("value"), objB.optString("value"));
                            }

                            // it's either because we found that the corresponding elements are different, as we discovered that their
                            // values differed, or that we found the equivalents values and there's no point in doing another loop
                            // (under the case that values are the same but are in different order of appearance).
                            break;
                        }
                    }

                    if (!areElementsEqual) return false;

                }
            } catch (JSONException e) {
                // A non-object element in either array counts as unequal.
                return false;
            }

            return true;
        }
    }


    public static List<CustomFieldInstance> parseInstances(CustomFieldDeclarationMap declarations,
                                                           JSONArray fields) {
        // Keeps input order. Non-object or invalid elements are reported to CrashReporting and
        // skipped, so the list can be shorter than the array.
        List<CustomFieldInstance> result = new ArrayList<>();

        for (int i = 0; i < fields.length(); i++) {
            try {
                result.add(CustomFieldInstance.fromJson(fields.getJSONObject(i), declarations));
            } catch (JSONException | CustomFieldInstanceInvalidException e) {
                CrashReporting.recordException(e);
            }
        }
        return result;
    }

    /**
     * Parses the provided JSONArray into a list of CustomFieldInstance in the context of the given typeName.
     * Json elements that are not properly validated will be ignored from the returned list.
     */
    public static List<CustomFieldInstance> parseInstancesForType(String typeName, JSONArray fields) {
        CustomFieldDeclarationMap declarations = Entities.getInstance().getCustomFieldDeclarations(typeName);
        return parseInstances(declarations, fields);
    }

    public static JSONArray buildFieldSummaries(Model model) {
        JSONArray result = new JSONArray();
        Map<String, String> valueChanges = new HashMap<>();

        Context context = FAApplication.getAppContext();
        Resources resources = context.getResources();

        String typeName;

        // Accomplished records are described by the Task type's declarations.
        if (model instanceof Accomplished) {
            typeName = "Task";
        } else {
            typeName = model.getTypeName();
        }

        CustomFieldDeclarationMap declarationMap = Entities.getInstance().getCustomFieldDeclarations(typeName);

        String title, valueStr;

        for (CustomFieldInstance instance : parseInstancesForType(typeName, model.getCustomFields())) {
            // The instance was validated by parseInstancesForType against this same map, so its
            // ref is present in it.
            CustomFieldDeclaration declaration = declarationMap.findDeclaration(instance);
            CustomField customField = new CustomField(declaration, instance);
            // The summary title is the declaration's key, not its uuid.
            title = declaration.getKey();

            switch (declaration.getFieldType()) {

                case Number:
                    BigDecimal number = customField.getInstance().getNumberValue();
                    valueStr = number != null ? number.toString() : "";
                    break;
                case CheckBox:
                    // fromJson rejects null and non-boolean text for CheckBox, so getBooleanValue
                    // returns a non-null Boolean here.
                    valueStr = resources.getString(instance.getBooleanValue() ? R.string.yes : R.string.no);
                    break;
                case Text:
                    valueStr = customField.getInstance().getStringValue();
                    break;
                case Dropdown:
                    valueStr = instance.getStringValue();
                    break;
                case Date:
                    DateTime date = customField.getInstance().getDateValue();
                    // Same date rendering as CustomFieldInstance.getDisplayValue.
                    valueStr = date != null ? date.format(DateUtils.getSystemDateFormat(context, "MM-DD-YYYY").toUpperCase(Locale.getDefault()), Locale.getDefault()) : "";
                    break;
                case Time:
                    DateTime timeOfDay = customField.getInstance().getTimeValue();
                    valueStr = timeOfDay != null ? DateUtils.formatLocalTime(context, timeOfDay) : "";
                    break;
                default:
                    valueStr = "";
                    break;
            }

            JSONObject jsonObject = new JSONObject();
            // Each parsed instance yields one {title, value} object; a JSONException drops only
            // that entry.
            try {
                jsonObject.put("title", title);
                jsonObject.put("value", valueStr);

                result.put(jsonObject);

            } catch (JSONException e) {
                // can't do much if we fail to write to JSONObject
            }


        }
        return result;

    }
    /**
     * Normalizes a custom field array. Fields are expected to be JSON objects with the keys declaration_ref and value.
     * If any element lacks a declaration_ref, every element is remapped: its "key" is looked up among the declaration
     * keys of the given type, and a field with the matching declaration's uuid and the element's value is built.
     * Elements whose key is missing or unknown are discarded, as are fields that fail validation.
     *
     * @return the normalized array, the input array if no normalization is needed, or null for a null input
     * @throws JSONException
     */
    public static JSONArray normalizeFieldArray(String typeName, JSONArray json) throws JSONException {
        // Example: [{key:"Color",value:"Red"}], with a Dropdown declaration keyed Color whose uuid
        // is u1 and whose options include Red, becomes [{declaration_ref:"u1",value:"Red"}].
        if (json == null) return null;

        // The same array object is returned untouched when every element already has a
        // declaration_ref.
        if (!needsNormalization(json))
            return json;

        CustomFieldDeclarationMap declarations = Entities.getInstance().getCustomFieldDeclarations(typeName);
        // Once normalization is needed, every element goes through remapKeys, so an element that
        // already had a declaration_ref but no key is dropped as well.
        List<CustomFieldInstance> instances = parseInstances(declarations, remapKeys(declarations, json));

        JSONArray res = new JSONArray();

        for (CustomFieldInstance instance : instances) {
            CustomFieldDeclaration dec = declarations.findDeclaration(instance);
            // toJson converts each value to its typed form, so a Number stored as "5" is written
            // as a number.
            res.put(instance.toJson(dec));
        }

        return res;
    }

    private static boolean needsNormalization(JSONArray json) {
        List<JSONObject> objList = JsonUtils.toJsonObjectList(json);
        for (JSONObject obj : objList) {
            // A single element without declaration_ref is enough to trigger normalization of the
            // whole array.
            if (!obj.has("declaration_ref"))
                return true;
        }
        return false;
    }

    private static JSONObject buildFieldJson(CustomFieldDeclaration dec, JSONObject obj) throws JSONException {
        JSONObject field = new JSONObject();
        field.put("declaration_ref", dec.getUuid());
        // get throws JSONException when "value" is absent, which aborts the whole normalization
        // instead of skipping that element.
        Object value = obj.get("value");
        field.put("value", value == null ? JSONObject.NULL : value);
        return field;
    }

    private static JSONArray remapKeys(CustomFieldDeclarationMap declarations, JSONArray input) throws JSONException {

        Map<String, CustomFieldDeclaration> keyMapping = new LinkedHashMap<>();
        // If two declarations share a key, the later one in iteration order wins.
        for (CustomFieldDeclaration dec : declarations.values())
            keyMapping.put(dec.getKey(), dec);

        List<JSONObject> objList = JsonUtils.toJsonObjectList(input);
        JSONArray fields = new JSONArray();
        for (JSONObject obj : objList) {
            String key = null;
            try {
                // A missing key throws, leaving key null so the element is skipped below.
                key = obj.getString("key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (key == null)
                continue;
            CustomFieldDeclaration dec = keyMapping.get(key);
            // Keys that match no declaration of this type are dropped.
            if (dec == null)
                continue;
            fields.put(buildFieldJson(dec, obj));
        }
        return fields;
    }

    /** A row's value view: R.id.text in FormJobCustomFieldsCell's rows, R.id.textField in FormAssetCustomFieldsCell's. */
    private static TextView valueView(View row) {
        TextView text = row.findViewById(R.id.text);
        return text != null ? text : (TextView) row.findViewById(R.id.textField);
    }

    /**
     * Walks the container's child rows in order; every child's tag must be a CustomField. Each
     * instance is updated in place before it is serialized, so the tagged objects also keep the
     * new values.
     */
    public static JSONArray collectFromViews(ViewGroup customFieldsView) {

        int count = customFieldsView.getChildCount();
        View customFieldView;
        CustomFieldDeclaration.FieldType fieldType;
        CustomField customField;
        CheckedTextView checkBox;
        DateTime dateValue;
        Spinner dropdownView;
        TextView valueView;
        JSONArray customFields = new JSONArray();
        for (int i = 0; i < count; i++) {
            customFieldView = customFieldsView.getChildAt(i);
            customField = (CustomField) customFieldView.getTag();
            fieldType = customField.getDeclaration().getFieldType();

            switch (fieldType) {

                case CheckBox:
                    checkBox = customFieldView.findViewById(R.id.checkbox);
                    // The checkbox state always gives "true" or "false"; a checkbox never ends up
                    // unset.
                    customField.getInstance().setBooleanValue(checkBox.isChecked());
                    customFields.put(customField.getInstance().toJson(customField.getDeclaration()));
                    break;

                case Date:
                    valueView = valueView(customFieldView);
                    if (StringUtils.isBlankSequence(valueView.getText())) {
                        customField.getInstance().clearValue();
                    } else {
                        // If the text cannot be parsed, the instance keeps its previous value,
                        // which is still written below, and the failure is only logged.
                        dateValue = DateUtils.parseDate(DateUtils.getSystemDateFormat(customFieldsView.getContext(), "MM-dd-yyyy"), valueView.getText());
                        if (dateValue != null) {
                            customField.getInstance().setDateValue(dateValue);
                        } else {
                            CrashReporting.logException(new CustomFieldInstanceSaveException("Error saving the Date custom field UI value:" + valueView.getText().toString()));
                        }
                    }

                    customFields.put(customField.getInstance().toJson(customField.getDeclaration()));
                    break;

                case Dropdown:
                    dropdownView = customFieldView.findViewById(R.id.spinner);
                    // The spinner position indexes the declaration's options, so the spinner must
                    // list them in the same order. A position of -1 (nothing selected) makes get
                    // throw.
                    customField.getInstance().setValue(customField.getDeclaration().getOptions().get(dropdownView.getSelectedItemPosition()));
                    customFields.put(customField.getInstance().toJson(customField.getDeclaration()));
                    break;

                case Number:
                case Text:
                    valueView = valueView(customFieldView);
                    // A blank Number is cleared to null, while Text keeps the typed string even
                    // when empty, since fromJson rejects a null Text value.
                    if (!fieldType.equals(CustomFieldDeclaration.FieldType.Text) && StringUtils.isBlankSequence(valueView.getText())) {
                        customField.getInstance().clearValue();
                    } else {
                        customField.getInstance().setValue(valueView.getText().toString());
                    }

                    customFields.put(customField.getInstance().toJson(customField.getDeclaration()));
                    break;

                case Time:
                    valueView = valueView(customFieldView);

                    if (StringUtils.isBlankSequence(valueView.getText())) {
                        customField.getInstance().clearValue();
                    } else {
                        // The pattern follows the device's 12- or 24-hour setting, e.g. "14:30" or
                        // "02:30 PM"; setTimeValue then stores the result as hh:mm:ss.
                        DateTime timeValue = DateUtils.parseDate(FAApplication.is24HourFormat() ? "kk:mm" : "hh:mm a", valueView.getText());
                        if (timeValue != null) {
                            customField.getInstance().setTimeValue(timeValue);
                        } else {
                            CrashReporting.logException(new CustomFieldInstanceSaveException("Error saving the Time custom field UI value:" + valueView.getText().toString()));
                        }
                    }

                    customFields.put(customField.getInstance().toJson(customField.getDeclaration()));
                    break;
            }
        }
        return customFields;
    }
}
