/*
 * Turns one JSON custom-field declaration into a value object that can be parcelled between
 * Android components and turned into a field instance. fromJson first checks that the required
 * keys exist, then validates each field in turn and stops at the first failure by throwing
 * CustomFieldDeclarationInvalidException, whose message holds a coded reason and the JSON text.
 * fromJsonOrNull wraps that call, reports any failure and returns null instead. A second public
 * constructor reads the same keys without validation. writeToParcel and the Parcel constructor
 * must write and read the fields in the same order.
 */
package com.ixsatra.app.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFieldDeclaration implements Parcelable {
	
	/**
	 * fromJson and the Parcel constructor match these constant names exactly and case-sensitively
	 * against the stored type string.
	 */
	public static enum FieldType {CheckBox, Date, Dropdown, Number, Text, Time}
	
	private String uuid;
	private String key;
	private FieldType fieldType;
	private List<String> options;
	private String value;
	/**
	 * availableOnJob and barcodeScannable stay false when their JSON keys are absent.
	 */
	private boolean readonlyOnDevice, availableOnJob, barcodeScannable;
	
	
	private CustomFieldDeclaration(){ }
	
	/**
	 * The JSONException is swallowed, so callers see an absent or unreadable key only as null and
	 * do their own null or empty checks.
	 */
	private static String readOptionalString(JSONObject json, String objectName){
		
		String result = null;
		
		try{
			
			result = JsonUtils.optString(json, objectName, null);

		}catch(JSONException e){ }
		
		return result;
		
	}
	
	/**
	 * Invalid declarations are logged through CrashReporting and give null, so callers such as
	 * CustomFieldDeclarationMap must check for null.
	 */
	public static CustomFieldDeclaration fromJsonOrNull(JSONObject object){
		
		CustomFieldDeclaration result = null;
		
		try{
			
			result = fromJson(object);
			
		}catch(CustomFieldDeclarationInvalidException e){
			
			// The message includes the object JSONObject's JSON representation
			
			CrashReporting.logException(e);
		
		}
		
		return result;
		
	}
	
	/**
	 * Checks run in this order: required keys, uuid, key, readonly flag, optional flags, type,
	 * then the value for that type. The first failed check throws, so a returned object has passed
	 * every check.
	 */
	public static CustomFieldDeclaration fromJson(JSONObject object) throws CustomFieldDeclarationInvalidException{
		
		// This only tests that the keys are present; their contents are checked below, and
		// "options" and "available_on_job" are not required here.
		if(!object.has("uuid") || !object.has("key") || !object.has("type") || !object.has("value") || !object.has("readonly_on_device"))
			throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.FIELDS_MISSING);
		
		// Create return object
		CustomFieldDeclaration result = new CustomFieldDeclaration();
		
		
		// ********** UUID **********
		
		
		String tmpUuid = readOptionalString(object, "uuid");
		
		if(StringUtils.isNullOrEmpty(tmpUuid))
			throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.UUID_NULL);
		
		result.uuid = tmpUuid;
		
		
		// ********** KEY **********
		
		
		String tmpKey = readOptionalString(object, "key");
		
		if(StringUtils.isNullOrEmpty(tmpKey))
			throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.KEY_NULL_OR_EMPTY);
		
		result.key = tmpKey;
		
		
		// ********** READONLYONDEVICE FLAG **********
		
		
		String tmpReadonlyOnDevice = readOptionalString(object, "readonly_on_device");
		
		if(StringUtils.isNullOrEmpty(tmpReadonlyOnDevice))
			throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.READONLYONDEVICE_NULL_OR_EMPTY);
		
		// Only the exact lowercase strings pass, so "True" or "1" is rejected before
		// Boolean.valueOf is reached.
		if(!(tmpReadonlyOnDevice.equals("true") || tmpReadonlyOnDevice.equals("false")))
			throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.READONLYONDEVICE_VALUE_NOT_TRUE_OR_FALSE);
		
		result.readonlyOnDevice = Boolean.valueOf(tmpReadonlyOnDevice);

	
		// ********** AVAILABLE ON JOB FLAG **********
	
		String tmpAvailableOnJob = readOptionalString(object, "available_on_job");
		
		// An absent key leaves the flag false. A present value gets the same strict "true"/"false"
		// check and reuses the readonly message code.
		if (tmpAvailableOnJob != null) {
			if(!(tmpAvailableOnJob.equals("true") || tmpAvailableOnJob.equals("false")))
				throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.READONLYONDEVICE_VALUE_NOT_TRUE_OR_FALSE);
			result.availableOnJob = Boolean.valueOf(tmpAvailableOnJob);
		}
		
		// ********** BARCODE SCANNABLE FLAG **********
		
		result.barcodeScannable = object.optBoolean("barcode_scannable", false);
		
		
		// ********** TYPE **********
		
		
		String tmpType = readOptionalString(object, "type");
		
		if(StringUtils.isNullOrEmpty(tmpType))
			throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.TYPE_NULL_OR_EMPTY);
		
		// Try to parse type enum out of string
		FieldType tmpStartFieldType;
		
		try{ 
			
			// Enum.valueOf is case-sensitive, so "text" fails with TYPE_OUT_OF_RANGE while "Text"
			// succeeds.
			tmpStartFieldType = Enum.valueOf(FieldType.class, tmpType);
			
		} catch(IllegalArgumentException e){ 
			
			throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.TYPE_OUT_OF_RANGE, e);
			
		} catch(NullPointerException e){ 
			
			throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.TYPE_NULL, e);
			
		}
		
		FieldType tmpFieldType = tmpStartFieldType;
		
		if(tmpFieldType == null)
			throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.TYPE_SOMETHING_WENT_WRONG);
		
		result.fieldType = tmpFieldType;
		
		
		// ********** TYPE-SPECIFIC FIELDS **********
		
		
		String tmpValue = readOptionalString(object, "value");
		
		// Each branch only validates the value. The raw string is stored after the switch, so the
		// parsed Date or BigDecimal is thrown away.
		switch (tmpFieldType) {
			
			case Date: {
				
				// A null value is allowed for Date, Time, Number and Dropdown, but CheckBox and
				// Text throw on null.
				if(tmpValue == null)
					break;
				
				// Try to parse the String
				Date tmpDate = null;
				
				try {
					
					// parse(String) reads from the start of the text, so a value must begin with a
					// year-month-day form that matches the pattern.
					tmpDate = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).parse(tmpValue);
					
				} catch (ParseException e) {
					
					throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.DATE_PARSE_FAILED, e);
					
				}
				
				// Check parsing result
				if(tmpDate == null)
					throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.DATE_UNPARSABLE);
				
				break;
				
			} case Time: {
				
				if(tmpValue == null)
					break;
				
				// Try to parse the String
				Date tmpDate = null;
				
				try {
					
					// The value must begin with hours, minutes and seconds separated by colons,
					// for example "09:30:00".
					tmpDate = (new SimpleDateFormat("hh:mm:ss", Locale.US)).parse(tmpValue);
					
				} catch (ParseException e) {
					
					throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.TIME_PARSE_FAILED, e);
					
				}
				
				// Check parsing result
				if(tmpDate == null)
					throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.TIME_UNPARSABLE);
				
				break;
				
			} case CheckBox: {
				
				if(tmpValue == null) 
					throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.CHECKBOX_VALUE_NULL);
				
				// This uses the same exact lowercase rule as the readonly flag, so "TRUE" is
				// rejected.
				if(!(tmpValue.equals("true") || tmpValue.equals("false"))) 
					throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.CHECKBOX_VALUE_NOT_TRUE_OR_FALSE);
				
				break;
				
			} case Text: {
				
				// An empty string passes; only null is rejected for Text.
				if(tmpValue == null) 
					throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.TEXT_VALUE_NULL);
				
				break;
				
			} case Number: {
				
				if(tmpValue == null)
					break;
				
				// Try to interpret the String as a BigDecimal
				try {
					
					@SuppressWarnings("unused")
					BigDecimal parsedNumber = new BigDecimal(tmpValue);
					
				} catch (NumberFormatException e) {
					
					throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.NUMBER_VALUE_INVALID, e);
					
				}
				
				break;
				
			} case Dropdown: {
				
				//// OPTIONS LIST
				
				if(!object.has("options"))
					throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.DROPDOWN_OPTIONS_MISSING);
				
				JSONArray tmpJSONOptions;
				
				try {
					
					// getJSONArray throws when "options" holds something other than an array, such
					// as the plain string "A".
					tmpJSONOptions = object.getJSONArray("options");
					
				} catch (JSONException e1) {

					throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.DROPDOWN_OPTIONS_NOT_JSONARRAY, e1);
					
				}
				
				// Convert the JSON options into a list of strings
				List<String> tmpParsedOptions = JsonUtils.toStringList(tmpJSONOptions);
				
				// A null result from toStringList counts as a parse failure, not as an empty list.
				if(tmpParsedOptions == null)
					throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.DROPDOWN_OPTIONS_PARSE_FAILED);
				
				result.options = tmpParsedOptions;
				
				if(result.options.size() < 1)
					throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.DROPDOWN_OPTIONS_EMPTY);

				
				//// DEFAULT VALUE
				
				// If the default value is null it's fine, this dropdown has no default

				// If the default value is NOT null
				if(tmpValue != null){
					
					// It has to be one of the options
					if(!result.options.contains(tmpValue))
						throw new CustomFieldDeclarationInvalidException(object, CFD_INVALID_MESSAGES.DROPDOWN_VALUE_OUT_OF_RANGE);
					
				}

				break;
				
			}
			
		}
		
		// The value is stored unchanged and may be null for the types that allow it.
		result.value = tmpValue;
		
		return result;
		
	}
	
	public String getKey() {
		return key;
	}
	
	/**
	 * fromJson fills this only for Dropdown declarations and leaves it null for the other types.
	 */
	public List<String> getOptions() {
		return options;
	}
	
	/**
	 * Compares all eight fields; options and value go through Objects.equals because either may be
	 * null.
	 */
	@Override
	public boolean equals(Object aThat){
		
		if(!(aThat instanceof CustomFieldDeclaration)) return false;
		
		CustomFieldDeclaration that = (CustomFieldDeclaration) aThat;

		return  that.uuid.equals(this.uuid) &&
				that.key.equals(this.key) &&
				that.fieldType == this.fieldType &&
				Objects.equals(that.options, this.options) &&
				Objects.equals(that.value, this.value) &&
				that.isReadonlyOnDevice() == this.readonlyOnDevice &&
				that.isAvailableOnJob() == this.availableOnJob &&
				that.isBarcodeScannable() == this.barcodeScannable;
		
	}
	
	public FieldType getFieldType() {
		return fieldType;
	}

	public String getUuid() {
		return uuid;
	}
	
	/**
	 * Adds up the hashes of the same eight fields that equals compares, so the result does not
	 * depend on field order.
	 */
	@Override
	public int hashCode() {
		
		int result = 0;
		
		result += HashCodeUtils.hashCodeOf(uuid);
		result += HashCodeUtils.hashCodeOf(key);
		result += HashCodeUtils.hashCodeOf(fieldType.toString());
		result += HashCodeUtils.hashCodeOf(options);
		result += HashCodeUtils.hashCodeOf(value);
		result += HashCodeUtils.booleanHashCode(readonlyOnDevice);
		result += HashCodeUtils.booleanHashCode(availableOnJob);
		result += HashCodeUtils.booleanHashCode(barcodeScannable);
		
		return result;
		
	}
	
	public boolean isAvailableOnJob() {
		return availableOnJob;
	}
	
	public boolean isBarcodeScannable() {
		return barcodeScannable;
	}
	
	public boolean isReadonlyOnDevice() {
		return readonlyOnDevice;
	}
	
	/**
	 * Builds the minimal instance JSON and parses it with CustomFieldInstance.fromJson, so the new
	 * instance is validated the same way as received data. A null value becomes JSONObject.NULL so
	 * that the "value" key is still present.
	 */
	public CustomFieldInstance toCustomFieldInstance(CustomFieldDeclarationMap cfdMap) throws JSONException, CustomFieldInstance.CustomFieldInstanceInvalidException{
		
		// Build the JSON representation of the CFI ...
		JSONObject json = new JSONObject();
		json.put("declaration_ref", uuid);
		json.put("value", ( value == null ? JSONObject.NULL : value ));
		
		// ... and parse it with the matching method
		return CustomFieldInstance.fromJson(json, cfdMap);
		
	}
	
	@Override
	public String toString(){
		
		return String.format(Locale.US, "<CustomField uuid: %s name: %s type: %s value: %s>", uuid, key, fieldType.toString(), value);
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags){
		
		// The write order must match the read order in the Parcel constructor exactly. fieldType
		// is written as its constant name.
		ParcelUtils.writeString(dest, uuid);
		ParcelUtils.writeString(dest, fieldType.toString());
		ParcelUtils.writeString(dest, key);
		ParcelUtils.writeStringList(dest, options);
		ParcelUtils.writeString(dest, value);
		ParcelUtils.writeBoolean(dest, readonlyOnDevice);
		ParcelUtils.writeBoolean(dest, availableOnJob);
		ParcelUtils.writeBoolean(dest, barcodeScannable);
		
	}
	
	private CustomFieldDeclaration(Parcel plo){
		
		this.uuid = 			ParcelUtils.readString(plo);
		// Restores the enum from the name written by writeToParcel.
		this.fieldType = 		FieldType.valueOf(ParcelUtils.readString(plo));
		this.key = 				ParcelUtils.readString(plo);
		this.options = 			ParcelUtils.readStringList(plo);
		this.value = 			ParcelUtils.readString(plo);
		this.readonlyOnDevice = ParcelUtils.readBoolean(plo);
		this.availableOnJob = 	ParcelUtils.readBoolean(plo);
		this.barcodeScannable =	ParcelUtils.readBoolean(plo);
		
	}
	
	/**
	 * Reads leniently with no validation. optString gives "" for a missing key, so a missing value
	 * becomes "" here rather than null as in fromJson. A missing or unknown type makes
	 * FieldType.valueOf throw IllegalArgumentException. A null argument leaves every field null or
	 * false.
	 */
	public CustomFieldDeclaration(JSONObject defOnS){
		
		if(defOnS != null){
			
			this.uuid = defOnS.optString("uuid");
			this.fieldType = FieldType.valueOf(defOnS.optString("type"));
			this.key = defOnS.optString("key");
			this.options = JsonUtils.toObjectList(String.class, defOnS.optJSONArray("options"));
			this.value = defOnS.optString("value");
			this.readonlyOnDevice = defOnS.optBoolean("readonly_on_device");
			this.availableOnJob = defOnS.optBoolean("available_on_job");
			this.barcodeScannable = defOnS.optBoolean("barcode_scannable", false);
			
		}
		
	}
	
	/**
	 * Android uses this creator to rebuild instances from the parcel written by writeToParcel.
	 */
	public static final Parcelable.Creator<CustomFieldDeclaration> CREATOR = new Parcelable.Creator<CustomFieldDeclaration>(){
		
		public CustomFieldDeclaration createFromParcel(Parcel plo){
			
			return new CustomFieldDeclaration(plo);
			
		}
		
		public CustomFieldDeclaration[] newArray(int size){
			
			return new CustomFieldDeclaration[size];
			
		}
		
	};
	
	
	public static class CustomFieldDeclarationInvalidException extends Exception{
		
		public CustomFieldDeclarationInvalidException(JSONObject object, CFD_INVALID_MESSAGES code){
			
			// The message reads as the code text followed by the JSON, for example "Missing
			// field(s) for CFD: {...}".
			super(code.message + " for CFD: " + ( object == null ? "null" : object.toString() ));
			
		}
		
		public CustomFieldDeclarationInvalidException(JSONObject object, CFD_INVALID_MESSAGES code, Throwable e){
			
			super(code.message + " for CFD: " + ( object == null ? "null" : object.toString() ), e);
			
		}
		
	}
	
	/**
	 * Each constant holds the readable text that goes at the start of the exception message.
	 */
	public static enum CFD_INVALID_MESSAGES {
		
		CHECKBOX_VALUE_NOT_TRUE_OR_FALSE ("Checkbox defaultValue needs to be either 'true' or 'false'"),
		CHECKBOX_VALUE_NULL ("Null defaultValue is not accepted for Checkbox type"),
		DATE_PARSE_FAILED ("Date parsing did not succeed"),
		DATE_UNPARSABLE ("Date failed to get parsed"),
		DROPDOWN_OPTIONS_EMPTY ("Dropdown options list need to have at least one option"),
		DROPDOWN_OPTIONS_MISSING ("Dropdown CFD needs the OPTIONS field"),
		DROPDOWN_OPTIONS_NOT_JSONARRAY ("Failed to parse dropdown options field as JSONArray"),
		DROPDOWN_OPTIONS_PARSE_FAILED ("Dropdown options parsing did not succeed"),
		DROPDOWN_VALUE_OUT_OF_RANGE ("defaultValue does not belong to the options list"),
		FIELDS_MISSING ("Missing field(s)"),
		KEY_NULL_OR_EMPTY ("Key cannot be null or empty string"),
		NUMBER_VALUE_INVALID ("Number value needs to be a valid number"),
		READONLYONDEVICE_NULL_OR_EMPTY ("ReadonlyOnDevice cannot be null or empty string"),
		READONLYONDEVICE_VALUE_NOT_TRUE_OR_FALSE ("ReadonlyOnDevice needs to be either 'true' or 'false'"),
		TEXT_VALUE_NULL ("Null defaultValue is not accepted for Text type"),
		TIME_PARSE_FAILED ("Time parsing did not succeed"),
		TIME_UNPARSABLE ("Time failed to get parsed"),
		TYPE_NULL ("Well, as we said, type cannot be null"),
		TYPE_NULL_OR_EMPTY ("Type field cannot be null or empty string"),
		TYPE_OUT_OF_RANGE ("Type field not found among supported ones"),
		TYPE_SOMETHING_WENT_WRONG ("Something went wrong and type was not recognized"),
		UUID_NULL ("UUID cannot be null or empty string");
		
		public final String message;
		
		private CFD_INVALID_MESSAGES(String message){
			this.message = message;
		}
		
	}

}
