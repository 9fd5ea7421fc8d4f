/*
 * Keeps an asset's custom fields as one JSON array string in the cell's formCustomFields text slot
 * and shows them as one row per field, each bound to the field's type. Built without an asset, the
 * array holds a default instance of every declared Asset field so the user can choose which to
 * keep by deleting rows; built from an asset, it starts from the asset's applied fields and the
 * delete buttons are hidden. Each bind rebuilds all rows from the stored JSON and tags each row
 * with its CustomField. Every text change, tick, selection or deletion then re-collects the tagged
 * rows through CustomFieldUtils.collectFromViews and writes the JSON back into the cell. Slot 0
 * holds the editable flag as text, and the role travels through the parcel after the superclass
 * state.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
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
import com.ixsatra.app.data.models.Asset;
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
import com.ixsatra.app.utils.TextChangeWatcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import hirondelle.date4j.DateTime;

public class FormAssetCustomFieldsCell extends EditCell {
	private static final String TAG = FormAssetCustomFieldsCell.class.getName();

	/**
	 * SELECT_FIELDS when the cell is built without an asset, EDIT_FIELDS when built from one; the
	 * view shows delete buttons only in SELECT_FIELDS.
	 */
	private enum Role { SELECT_FIELDS, EDIT_FIELDS }

	private Role role;

	public FormAssetCustomFieldsCell() {}

	/**
	 * A null asset means fields are being selected for a new asset, so the list is seeded from the
	 * declarations rather than from stored values.
	 */
	public FormAssetCustomFieldsCell(Asset asset, boolean editable) {
		if (asset == null) {
			role = Role.SELECT_FIELDS;
			JSONArray fields = new JSONArray();
			CustomFieldDeclarationMap declarationMap =
					Entities.getInstance().getCustomFieldDeclarations("Asset");

			// Each declaration is turned into a default instance and serialized; one that fails is
			// reported and skipped so the remaining fields still appear.
			for (CustomFieldDeclaration declaration : declarationMap.values()) {
				try {
					fields.put(declaration.toCustomFieldInstance(declarationMap)
							.toJson(declaration));
				} catch (JSONException | CustomFieldInstance.CustomFieldInstanceInvalidException e) {
					CrashReporting.recordException(e);
					Log.e(TAG, e.getMessage());
				}
			}

			if (fields != null) {
				setText(R.id.formCustomFields, fields.toString());
			}
		} else {
			role = Role.EDIT_FIELDS;
			// The asset's applied fields are stored as their JSON text; when the asset has none,
			// the slot is left unset.
			JSONArray appliedFields = asset.getCustomFields();

			if (appliedFields != null) {
				setText(R.id.formCustomFields, appliedFields.toString());
			}
		}

		// The flag is stored as "true" or "false" text in slot 0, and the view reads it back with
		// Boolean.valueOf.
		setText(0, Boolean.toString(editable));
	}

	/**
	 * Parses the stored text on every call, so callers see whatever the view last collected.
	 */
	public JSONArray getCustomFieldsArray() {
		return JsonUtils.parseJsonArray(getTextOrNull(R.id.formCustomFields));
	}

	public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
		@Override
		public FormAssetCustomFieldsCell createFromParcel(Parcel in) {
			return new FormAssetCustomFieldsCell(in);
		}

		@Override
		public FormAssetCustomFieldsCell[] newArray(int size) {
			return new FormAssetCustomFieldsCell[size];
		}
	};

	/**
	 * Reads the role after the superclass state, in the same order writeToParcel writes it.
	 */
	public FormAssetCustomFieldsCell(Parcel in) {
		super(in);
		role = Role.valueOf(in.readString());
	}

	@Override
	protected BackState getBackState() {
		return BackState.CONTENT;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// The role is written last and must stay last to match the parcel constructor.
		out.writeString(role.name());
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_form_asset_custom_fields;
	}

	static Role getRole(FormAssetCustomFieldsCell cell) {
		return cell.role;
	}

	/**
	 * The {@link FormAssetCustomFieldsCellView} shows the custom fields
	 * of the cell as one row per field, bound to the type of the field.
	 *
	 * Rows can be deleted only while fields are being selected.
	 */
	public static class FormAssetCustomFieldsCellView extends
			Cell.CellView<FormAssetCustomFieldsCell> {
		/**
		 * Holds one child row per shown field; each row's tag is its CustomField.
		 */
		private LinearLayout container;

		public FormAssetCustomFieldsCellView(Cell cell, Context context, ViewGroup container) {
			super(cell, context, container);
		}

		@Override
		protected void onCreateViews() {
			container = findView(R.id.formCustomFields);
		}

		@Override
		protected void onCellBound() {
			// Cleared first so a rebind replaces the rows instead of appending a second copy.
			container.removeAllViews();

			// Boolean.valueOf yields true only for the text "true" in any case, so an unset or
			// empty slot 0 disables every input.
			boolean enabled = Boolean.valueOf(cell.getTextOrEmpty(0));

			CustomFieldDeclarationMap declarationMap =
					Entities.getInstance().getCustomFieldDeclarations("Asset");
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Each parsed instance is matched to its declaration, which supplies the field type,
			// title, options and read-only flag.
			List<CustomFieldInstance> instances =
					CustomFieldUtils.parseInstancesForType("Asset", cell.getCustomFieldsArray());

			for (CustomFieldInstance instance : instances) {
				CustomFieldDeclaration declaration = declarationMap.findDeclaration(instance);
				CustomField element = new CustomField(declaration, instance);
				View view;

				// The field type picks the row layout; a type not listed here adds no row to
				// container.
				switch (declaration.getFieldType()) {
					case Text:
					case Number:
						view = inflater.inflate(R.layout.include_form_textfield, null);
						/* Bind buttons so Edit boxes can be deleted. */
						View deleteButton = findViewIn(view, R.id.delete);

						// Rows keep a working delete button only while fields are being selected.
						if (getRole(cell) == Role.EDIT_FIELDS) {
							deleteButton.setVisibility(View.GONE);
						} else {
							deleteButton.setOnClickListener(new DeleteCustomFieldHandler(view));
						}

						/* Set up the text box. */
						TextView titleText = findViewIn(view, R.id.title);
						titleText.setText(declaration.getKey()); /* title */

						EditText editBox = findViewIn(view, R.id.textField);
						CustomFieldUtils.populateEditText(element, editBox);

						/* Set up the changes Watcher. */
						if (!declaration.isReadonlyOnDevice() && enabled) {
							new CustomFieldsTextChangeWatcher(editBox, cell);
						} else {
							// A read-only text field hides its edit box and shows the same text in
							// linkField, with phone numbers, web links, email and map addresses
							// made clickable.
							editBox.setEnabled(false);
							editBox.setVisibility(View.GONE);

							/* If the view is disabled make it a bit easier to see URLs */
							TextView linkView;
							if (null != (linkView = findViewIn(view, R.id.linkField))) {
								linkView.setVisibility(View.VISIBLE);
								SpannableString spannable = new SpannableString(editBox.getText());
								Linkify.addLinks(spannable, (Linkify.PHONE_NUMBERS |
										Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES |
										Linkify.MAP_ADDRESSES));
								linkView.setMovementMethod(LinkMovementMethod.getInstance());
								linkView.setText(spannable);
							}
						}

						/* Store item for collection when it is time to do so. */
						view.setTag(element);
						container.addView(view);
						break;
					case Date:
						view = inflater.inflate(R.layout.include_form_datepicker, null);
						/* Bind buttons so Edit boxes can be deleted. */
						deleteButton = findViewIn(view, R.id.delete);

						if (getRole(cell) == Role.EDIT_FIELDS) {
							deleteButton.setVisibility(View.GONE);
						} else {
							deleteButton.setOnClickListener(new DeleteCustomFieldHandler(view));
						}

						/* Set up the view with the data */
						titleText = findViewIn(view, R.id.title);
						titleText.setText(declaration.getKey()); /* title */

						final TextView dateView = findViewIn(view, R.id.textField);
						DateTime dateValue = element.getInstance().getDateValue();
						// date4j format tokens are upper case, so the system date pattern is
						// upper-cased first; for example dd/MM/yyyy becomes DD/MM/YYYY. A missing
						// date leaves the text null, so only the hint shows.
						String dateString = null == dateValue
								? null
								: dateValue.format(DateUtils.getSystemDateFormat(getContext(),
								"MM-DD-YYYY").toUpperCase(Locale.getDefault()), Locale.getDefault());
						dateView.setText(dateString);
						dateView.setHint(R.string.cfd_date_hint);

						if (declaration.isReadonlyOnDevice() || !enabled) {
							dateView.setEnabled(false);
						} else {
							new CustomFieldsTextChangeWatcher(dateView, cell);
							dateView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Parses the shown text back with SimpleDateFormat, which uses
									// the lower-case pattern; text that doesn't parse, including
									// empty text, is reported and leaves the calendar at the
									// current time.
									Calendar calendar = Calendar.getInstance();

									try {
										calendar.setTime(new SimpleDateFormat(DateUtils.
												getSystemDateFormat(getContext(),
														"MM-dd-yyyy"), Locale.getDefault())
												.parse(dateView.getText().toString()));
									} catch (ParseException e) {
										CrashReporting.recordException(e);
									}
								}
							});
						}

						/* Store the element for collection. */
						view.setTag(element);
						container.addView(view);
						break;
					case Time:
						view = inflater.inflate(R.layout.include_form_datepicker, null);
						/* Bind buttons so Edit boxes can be deleted. */
						deleteButton = findViewIn(view, R.id.delete);

						if (getRole(cell) == Role.EDIT_FIELDS){
							deleteButton.setVisibility(View.GONE);
						} else {
							deleteButton.setOnClickListener(new DeleteCustomFieldHandler(view));
						}

						/* Set up the view with the data */
						titleText = findViewIn(view, R.id.title);
						titleText.setText(declaration.getKey()); /* title */

						final TextView timeView = findViewIn(view, R.id.textField);
						DateTime timeValue = element.getInstance().getTimeValue();
						// A missing time shows empty text, so the hint is visible.
						String timeString = (null != timeValue)
								? DateUtils.formatLocalTime(getContext(), timeValue) : "";
						timeView.setText(timeString);
						timeView.setHint(R.string.cfd_time_hint);

						if (declaration.isReadonlyOnDevice() || !enabled){
							timeView.setEnabled(false);
						} else {
							new CustomFieldsTextChangeWatcher(timeView, cell);
							timeView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Calendar calendar = Calendar.getInstance();
									// The time is read from the instance at click time and
									// converted to milliseconds in the calendar's default time
									// zone.
									DateTime timeValue = element.getInstance().getTimeValue();

									if (null != timeValue) {
										calendar.setTimeInMillis(timeValue.
												getMilliseconds(calendar.getTimeZone())
										);
									}
								}
							});
						}

						/* Store the element for collection. */
						view.setTag(element);
						container.addView(view);
						break;
					case CheckBox:
						view = inflater.inflate(R.layout.include_form_checkbox, null);

						View checkboxDelete = findViewIn(view, R.id.delete);
						if (getRole(cell) == Role.EDIT_FIELDS){
							checkboxDelete.setVisibility(View.GONE);
						} else {
							checkboxDelete.setOnClickListener(new DeleteCustomFieldHandler(view));
						}

						/* Prepare and display the title. */
						titleText = findViewIn(view, R.id.form_asset_custom_fields_title_text);
						titleText.setText(declaration.getKey()); /* title */

						/* Prepare and display the checkbox. */
						CheckedTextView checkBox = findViewIn(view, R.id.checkbox);
						checkBox.setChecked(instance.getBooleanValue());
						// CheckedTextView doesn't toggle itself on click, so the watcher flips the
						// check and then re-collects the rows.
						checkBox.setOnClickListener(new CustomFieldsCheckboxChangeWatcher(checkBox,
								cell));

						if (declaration.isReadonlyOnDevice() || !enabled){
							checkBox.setEnabled(false);
						} else {
							checkBox.setEnabled(true);
						}

						/* Store item for collection when it is time to do so. */
						view.setTag(element);
						container.addView(view);
						break;
					case Dropdown:
						final List<String> spinnerArray = declaration.getOptions();
						ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(),
								R.layout.spinner_item_centered, spinnerArray);
						spinnerArrayAdapter.setDropDownViewResource(
								android.R.layout.simple_spinner_dropdown_item);

						view = inflater.inflate(R.layout.include_form_dropdown, null);
						checkboxDelete = findViewIn(view, R.id.delete);

						if (getRole(cell) == Role.EDIT_FIELDS){
							checkboxDelete.setVisibility(View.GONE);
						} else {
							checkboxDelete.setOnClickListener(new DeleteCustomFieldHandler(view));
						}

						titleText = findViewIn(view, R.id.title);
						titleText.setText(declaration.getKey()); /* title */

						Spinner spinner = findViewIn(view, R.id.spinner);
						spinner.setAdapter(spinnerArrayAdapter);
						// Selects the option equal to the stored string value, without animation.
						spinner.setSelection(spinnerArray.indexOf(instance.getStringValue()), false);
						// A selection re-collects all rows, not just this spinner.
						spinner.setOnItemSelectedListener(new ChoiceChangedListener(cell));

						if (declaration.isReadonlyOnDevice() || !enabled){
							spinner.setEnabled(false);
						} else {
							spinner.setEnabled(true);
						}

						/* Store item for collection when it is time to do so. */
						view.setTag(element);
						container.addView(view);
						break;
					default:
						break;
				}
			}
		}

		/** When a custom field is removed, recollect the remaining fields into the cell. */
		private class DeleteCustomFieldHandler implements View.OnClickListener {
			private View view;

			public DeleteCustomFieldHandler(View view){
				this.view = view;
			}

			@Override
			public void onClick(View v) {
				// The row is removed before collecting, so the deleted field drops out of the JSON
				// written back to the cell.
				container.removeView(view);
				view = null;
				cell.setText(R.id.formCustomFields,
						CustomFieldUtils.collectFromViews(container).toString());
			}
		}

		/** Whenever an item is selected, recollect the fields into the cell. */
		private class ChoiceChangedListener implements AdapterView.OnItemSelectedListener {
			private EditCell parentAdapter;

			private ChoiceChangedListener(EditCell notificationDispatcher){
				this.parentAdapter = notificationDispatcher;
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Writes to the cell passed in, which is the same cell this view is bound to.
				parentAdapter.setText(R.id.formCustomFields, CustomFieldUtils.collectFromViews
						(container).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		}

		/** Whenever a box gets ticked or unticked, handle it */
		protected class CustomFieldsCheckboxChangeWatcher implements View.OnClickListener {
			private  CheckedTextView checkBox;
			private EditCell parentAdapter;

			private CustomFieldsCheckboxChangeWatcher(CheckedTextView checkBox, EditCell adapter){
				this.checkBox = checkBox;
				this.parentAdapter = adapter;
			}

			@Override
			public void onClick(View v) {
				// The toggle must come before collecting so the JSON carries the new checked
				// state.
				checkBox.setChecked(!checkBox.isChecked());
				parentAdapter.setText(R.id.formCustomFields, CustomFieldUtils.collectFromViews
						(container).toString());
			}
		}

		/** Whenever text changes, recollect the fields into the cell. */
		protected class CustomFieldsTextChangeWatcher extends TextChangeWatcher {
			private FormAssetCustomFieldsCell formCell;

			private CustomFieldsTextChangeWatcher(TextView boundView,
												  FormAssetCustomFieldsCell cell) {
				// The watcher registers itself on the view, so creating it is enough to start
				// listening.
				super(boundView, cell, null, null);
				formCell = cell;
				boundView.addTextChangedListener(this);
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				// Runs on every keystroke and re-serializes all rows each time.
				formCell.setText(R.id.formCustomFields, CustomFieldUtils.collectFromViews(container)
						.toString());
			}
		}
	}
}
