/*
 * Holds one custom field value as a declaration reference plus a string, and converts it to and
 * from JSON, a Parcel and typed Java values. fromJson checks an incoming object against the
 * declaration it references and throws CustomFieldInstanceInvalidException with one of the
 * CFI_INVALID_MESSAGES reasons. toJson goes the other way, turning the stored string into a
 * Boolean, BigDecimal or string according to the declaration's field type. The typed setters and
 * getters all share the single value string, so the text a setter writes must be in the pattern
 * the matching getter reads. The Parcel writer and the Parcel constructor exchange the same two
 * strings in the same order.
 */
package com.ixsatra.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ixsatra.app.R;
import com.ixsatra.app.FAApplication;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import hirondelle.date4j.DateTime;

/**
 * Simple object used to store the value that was set to a {@link CustomFieldDeclaration}. This is the object we use to serialize things to
 * JSON.
 */
public class CustomFieldInstance implements Parcelable {

    /**
     * Key into a CustomFieldDeclarationMap. fromJson only accepts a non-blank ref that exists in
     * the map it was given, and normalizeFieldArray fills it from a declaration's uuid.
     */
    private String declarationRef;
    /**
     * Raw value as text for every field type. Null means unset, and toJson writes it as
     * JSONObject.NULL.
     */
    private String value;

    /**
     * Private: outside this class, instances are obtained through fromJson or CREATOR.
     */
    private CustomFieldInstance() {

    }

    /**
     * The message is the reason text followed by the offending JSON, e.g. "Missing field(s) for
     * CFI: {"value":"x"}". A null object prints as "null".
     */
    public static class CustomFieldInstanceInvalidException extends Exception {
        public CustomFieldInstanceInvalidException(JSONObject cfiJson, CFI_INVALID_MESSAGES message) {
            super(message.message + " for CFI: " + (cfiJson == null ? "null" : cfiJson.toString()));
        }

        public CustomFieldInstanceInvalidException(JSONObject cfiJson, CFI_INVALID_MESSAGES message, Throwable cause) {
            super(message.message + " for CFI: " + (cfiJson == null ? "null" : cfiJson.toString()), cause);
        }
    }

    /**
     * Reasons fromJson can reject an object. Each constant's message becomes the prefix of the
     * exception message.
     */
    public enum CFI_INVALID_MESSAGES {
        CHECKBOX_VALUE_NOT_TRUE_OR_FALSE("Checkbox value needs to be either 'true' or 'false'"),
        CHECKBOX_VALUE_NULL("Null value is not accepted for Checkbox type"),
        DATE_PARSE_FAILED("Date parsing did not succeed"),
        DATE_UNPARSABLE("Date failed to get parsed"),
        DECLARATION_NOT_FOUND("Referenced declaration not found"),
        DECLARATION_REF_NULL("declaration_ref cannot be null or empty string"),
        DROPDOWN_VALUE_OUT_OF_RANGE("value does not belong to the options list"),
        FIELDS_MISSING("Missing field(s)"),
        NUMBER_VALUE_INVALID("Number value needs to be a valid number"),
        TEXT_VALUE_NULL("Null value is not accepted for Text type"),
        TIME_PARSE_FAILED("Time parsing did not succeed"),
        TIME_UNPARSABLE("Time failed to get parsed");

        public final String message;

        CFI_INVALID_MESSAGES(String message) {
            this.message = message;
        }
    }

    /**
     * Turns a JSONException from JsonUtils.optString into null, so callers treat an unreadable
     * field like an absent one.
     */
    private static String readJsonString(JSONObject json, String name) {
        String string;
        try {
            string = JsonUtils.optString(json, name, null);
        } catch (JSONException e) {
            string = null;
        }
        return string;
    }

    /**
     * Parse a single {@link CustomFieldInstance} from JSON. If the JSON object is missing fields or its value does not
     * match the referenced declaration, a {@link CustomFieldInstanceInvalidException} is thrown.
     *
     * @param json
     * @param declarations
     * @return the parsed instance
     */
    public static CustomFieldInstance fromJson(JSONObject json, CustomFieldDeclarationMap declarations) throws CustomFieldInstanceInvalidException {
        // Make sure there is both a declaration_ref and a value

        if ( !(json.has("declaration_ref") && json.has("value")) ) {
            // Both keys must exist, though "value" may hold JSON null. toJson always writes both
            // keys, so its output passes this check.
            throw new CustomFieldInstanceInvalidException(json, CFI_INVALID_MESSAGES.FIELDS_MISSING);
        }

        CustomFieldInstance returned = new CustomFieldInstance();

        String declaration_ref = readJsonString(json, "declaration_ref");

        if (StringUtils.isBlank(declaration_ref)) {
            // An empty or whitespace-only ref is rejected here, before any lookup in the map.
            throw new CustomFieldInstanceInvalidException(json, CFI_INVALID_MESSAGES.DECLARATION_REF_NULL);
        }

        returned.declarationRef = declaration_ref;

        // make sure the referenced declaration exists
        if (!declarations.containsKey(declaration_ref)) {
            throw new CustomFieldInstanceInvalidException(json, CFI_INVALID_MESSAGES.DECLARATION_NOT_FOUND);
        }

        // Make sure it matches the type
        CustomFieldDeclaration declaration = declarations.get(declaration_ref);

        // value is read once here and, for CheckBox, may be rewritten before it is stored. Null
        // passes for Date, Time, Number and Dropdown, but is rejected for Text and CheckBox.
        String value = readJsonString(json, "value");

        switch (declaration.getFieldType()) {
            case Text:
                if (value == null) {
                    throw new CustomFieldInstanceInvalidException(json, CFI_INVALID_MESSAGES.TEXT_VALUE_NULL);
                }

                break;

            case Date:
                if (value == null) {
                    break;
                }

                Date dateResult;

                try {
                    // The parsed Date is only a check and is discarded; the original string is
                    // what gets stored. An empty string fails here with DATE_PARSE_FAILED, whereas
                    // Number and Dropdown accept blank text.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    dateResult = dateFormat.parse(value);
                } catch (ParseException e) {
                    throw new CustomFieldInstanceInvalidException(json, CFI_INVALID_MESSAGES.DATE_PARSE_FAILED, e);
                }

                if (dateResult == null) {
                    throw new CustomFieldInstanceInvalidException(json, CFI_INVALID_MESSAGES.DATE_UNPARSABLE);
                }
                break;

            case Time:
                // Make sure the time parses
                if (value == null) {
                    break;
                }

                Date timeResult;

                try {
                    // Same check as Date, with the pattern hh:mm:ss. An empty string fails with
                    // TIME_PARSE_FAILED.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss", Locale.US);
                    timeResult = dateFormat.parse(value);
                } catch (ParseException e) {
                    throw new CustomFieldInstanceInvalidException(json, CFI_INVALID_MESSAGES.TIME_PARSE_FAILED, e);
                }

                if (timeResult == null) {
                    throw new CustomFieldInstanceInvalidException(json, CFI_INVALID_MESSAGES.TIME_UNPARSABLE);
                }

                break;

            case Number:
                // Blank or null text is stored as is; getNumberValue later reads blank as null.
                if (StringUtils.isBlank(value)) {
                    break;
                }

                // Make sure it parses as a number
                try {
                    // The BigDecimal is used only as a check: "12.50" passes and is stored as
                    // "12.50", while "abc" or a lone "-" throws NumberFormatException here.
                    BigDecimal number = new BigDecimal(value);
                } catch (NumberFormatException e) {
                    throw new CustomFieldInstanceInvalidException(json, CFI_INVALID_MESSAGES.NUMBER_VALUE_INVALID, e);
                }
                break;

            case CheckBox:
                if (value == null) {
                    throw new CustomFieldInstanceInvalidException(json, CFI_INVALID_MESSAGES.CHECKBOX_VALUE_NULL);
                }

                // Numeric flags are normalized, so "1" is stored as "true" and "0" as "false". The
                // comparison is case-sensitive, so "TRUE" is rejected below.
                if (value.equals("0")) {
                    value = "false";
                } else if (value.equals("1")) {
                    value = "true";
                }

                if (!value.equals("true") && !value.equals("false")) {
                    throw new CustomFieldInstanceInvalidException(json, CFI_INVALID_MESSAGES.CHECKBOX_VALUE_NOT_TRUE_OR_FALSE);
                }

                break;

            case Dropdown:
                if (StringUtils.isBlank(value)) {
                    break;
                }

                List<String> options = declaration.getOptions();

                // Exact, case-sensitive match against the declaration's option strings; the option
                // text itself is what gets stored.
                if (!options.contains(value)) {
                    throw new CustomFieldInstanceInvalidException(json, CFI_INVALID_MESSAGES.DROPDOWN_VALUE_OUT_OF_RANGE);
                }

                break;
        }

        // at this point, everything looks good to go!
        returned.value = value;
        // The stored value differs from the JSON input only where a CheckBox "0" or "1" was
        // normalized.
        return returned;
    }

    public void setTimeValue(DateTime value) {
        if (value == null) {
            this.value = null;
        } else {
            // A null DateTime clears the value; otherwise the value is formatted with the pattern
            // hh:mm:ss in the default locale.
            this.value = value.format("hh:mm:ss", Locale.getDefault());
        }
    }

    public void setValue(String valueToBeSet) {
        this.value = valueToBeSet;
    }

    public void setBooleanValue(boolean value) {
        // Stores "true" or "false", the two strings fromJson accepts for CheckBox.
        this.value = String.valueOf(value);
    }

    public Boolean getBooleanValue() {
        // Boolean.valueOf gives true only for "true", ignoring case, and false for any other text.
        // Null stays null, so callers can tell unset apart from false.
        return this.value == null ? null : Boolean.valueOf(value);
    }

    public DateTime getDateValue() {
        // Reads the yyyy-MM-dd text that setDateValue writes and fromJson accepts.
        return DateUtils.parseDateWithPattern("yyyy-MM-dd", this.value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomFieldInstance)) {
            return false;
        }

        CustomFieldInstance p = (CustomFieldInstance) o;

        // Refs must match, and values must match, with two null values counted as equal. hashCode
        // sums the hashes of the same two fields, which keeps it consistent with this check.
        return p.declarationRef.equals(this.declarationRef) && Objects.equals(p.value, value);

    }


    public String getDeclarationRef() {
        return declarationRef;

    }

    /**
     * Builds display text according to the declaration's type. An unset value shows as an empty
     * string, except for CheckBox, which shows the "no" string.
     */
    public String getDisplayValue(CustomFieldDeclaration declaration) {

        String returnValue = "";

        Context context = FAApplication.getAppContext();
        Resources resources = FAApplication.getAppContext().getResources();

        switch (declaration.getFieldType()) {
            case Dropdown:
            case Text:
                returnValue = this.getStringValue();
                if (returnValue == null) {
                    returnValue = "";
                }
                break;
            case CheckBox:
                // Boolean.TRUE.equals avoids unboxing a null (unset) checkbox and shows it as no.
                returnValue = resources.getString(Boolean.TRUE.equals(this.getBooleanValue()) ? R.string.yes : R.string.no);
                break;
            case Number:
                BigDecimal number = this.getNumberValue();
                returnValue = (number != null ? number.toString() : "");
                break;
            case Date:
                DateTime date = this.getDateValue();
                // The pattern returned by getSystemDateFormat is upper-cased, so MM-dd-yyyy would
                // become MM-DD-YYYY, the token form that date4j's format uses.
                returnValue = (date != null ? date.format(DateUtils.getSystemDateFormat(context, "MM-DD-YYYY").toUpperCase(Locale.getDefault()), Locale.getDefault()) : "");
                break;
            case Time:
                DateTime timeOfDay = this.getTimeValue();
                returnValue = (timeOfDay != null ? DateUtils.formatLocalTime(context, timeOfDay) : "");
                break;
        }

        return returnValue;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        hashCode += HashCodeUtils.hashCodeOf(declarationRef);
        hashCode += HashCodeUtils.hashCodeOf(value);
        return hashCode;
    }

    public BigDecimal getNumberValue() {
        if (StringUtils.isBlank(this.value)) {
            return null;
        }

        // A lone "-", "." or "-." maps to zero instead of failing in the BigDecimal constructor;
        // such text can arrive raw from an edit box through setValue. Other text, such as "1e3",
        // parses to 1E+3, and malformed text throws NumberFormatException.
        switch (this.value) {
            // A lone sign or decimal point is treated as zero.
            case "-":
            case ".":
            case "-.":
                return BigDecimal.ZERO;
        }

        return new BigDecimal(this.value);
    }

    public String getStringValue() {
        return this.value;
    }

    public DateTime getTimeValue() {
        return DateUtils.parseDateWithPattern("kk:mm:ss", this.value);
    }

    /**
     * @param declaration
     * @return JSONObject with the declaration_ref and the value converted to the declaration's type
     */
    public JSONObject toJson(CustomFieldDeclaration declaration) {

        JSONObject json = new JSONObject();
        try {
            // Both keys are always written, with JSONObject.NULL for an unset value, so the output
            // passes fromJson's presence check.
            json.put("declaration_ref", this.declarationRef);

            Object valueToSend = this.value;

            switch (declaration.getFieldType()) {
                case CheckBox:
                    // CheckBox is sent as a JSON boolean and Number as a BigDecimal, rather than
                    // the stored string. A NumberFormatException from getNumberValue is not caught
                    // by the JSONException handler below and reaches the caller.
                    valueToSend = this.getBooleanValue();
                    break;
                case Date:
                case Dropdown:
                case Text:
                case Time:
                    valueToSend = this.getStringValue();
                    break;
                case Number:
                    valueToSend = this.getNumberValue();
                    break;
                default:
                    // Any other field type keeps the raw string assigned above.
                    CrashReporting.log(Log.WARN, "CustomField", "Unknown CF type: " + declaration.getFieldType().toString());
                    break;
            }

            json.put("value", valueToSend == null ? JSONObject.NULL : valueToSend);

        } catch (JSONException e) {
            // The error is logged and the partly filled object is still returned, possibly without
            // "value".
            Log.d("CustomField", e.getMessage());
        }

        return json;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "<CustomField declaration_ref: %s value: %s>", this.declarationRef, this.value);
    }

    public void setDateValue(DateTime value) {
        if (value == null) {
            this.value = null;
        } else {
            // The date4j tokens YYYY-MM-DD produce the yyyy-MM-dd text that fromJson and
            // getDateValue expect.
            this.value = value.format("YYYY-MM-DD", Locale.getDefault());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: the Parcel constructor reads declarationRef first and then value.
        ParcelUtils.writeString(dest, this.declarationRef);
        ParcelUtils.writeString(dest, this.value);
    }

    public void clearValue() {
        value = null;
    }


    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<CustomFieldInstance> CREATOR = new Creator<CustomFieldInstance>() {

        @Override
        public CustomFieldInstance createFromParcel(Parcel source) {
            return new CustomFieldInstance(source);
        }

        @Override
        public CustomFieldInstance[] newArray(int size) {
            return new CustomFieldInstance[size];
        }

    };

    private CustomFieldInstance(Parcel in) {
        this.declarationRef = ParcelUtils.readString(in);
        this.value = ParcelUtils.readString(in);
    }
}
