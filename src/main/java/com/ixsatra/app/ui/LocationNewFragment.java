/*
 * Drives the form for creating a location for a customer. When the view is created, setUp binds
 * the widgets, wires the add-custom-field button, asks the location store for a blank draft
 * location with a generated name and zero coordinates, and attaches every declared Location custom
 * field to it. OK validates either the coordinate fields or the address fields, depending on the
 * switch, then copies all inputs onto the draft, saves it and calls onSave on the host, which must
 * implement LocationNewListener. If the fragment is destroyed before a save, onDestroy deletes the
 * draft. Coordinates can be typed in or filled from LocationPickerActivity.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.ui.dialogs.AlertDialogFragment;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.widgets.CustomFieldsTableLayout;
import com.github.clans.fab.FloatingActionButton;
import com.ixsatra.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.activity.result.ActivityResultLauncher;

public class LocationNewFragment extends Fragment implements View.OnClickListener {


	/**
	 * Public so the host activity can delete the draft on cancel or back; it stays null until
	 * setUp runs createNewLocation.
	 */
	public Location location;
	private Customer customer;
	/**
	 * Only saveLocation sets this, and onDestroy reads it to decide whether the draft must be
	 * deleted.
	 */
	private boolean saved = false;

	private SwitchCompat useCoordinatesSwitch;
	private RelativeLayout coordinatesLayout;
	private EditText latitudeInput;
	private EditText longitudeInput;
	private TextView coordinatesLabel;
	private TextView manualLabel;

	private EditText nameInput;
	private EditText streetNameInput;
	private EditText localityInput;
	private EditText postcodeInput;
	private EditText regionInput;
	private EditText countryInput;

	private CustomFieldsTableLayout customFieldsTable;
	private FloatingActionButton addCustomFieldButton;

	private View rootView;
	private LocationNewListener listener;

	private ActivityResultLauncher<Intent> pickerLauncher;

	public LocationNewFragment() {
		// Registration has to happen before the fragment is created, so it is done in the
		// constructor; picker results arrive in onPickerResult.
		this.pickerLauncher = this.registerForActivityResult(new StartActivityForResult(), result -> this.onPickerResult(result));
	}

	/**
	 * Reloads the table from the draft location with auto-save and deletion enabled. It runs after
	 * every custom-field change and on each resume.
	 */
	private void refreshCustomFields() {
		customFieldsTable.setAutoSave(true);
		customFieldsTable.setDeletionEnabled(true);
		customFieldsTable.loadData(location, null, null, true);
	}

	private void setupAddCustomFieldButton() {
		// When allowed, the button opens CustomFieldsAvailableActivity with the draft location,
		// and the chosen declarations come back under request code 21. Otherwise the button is
		// disabled and its listener removed.
		if (this.canAddCustomFields()) {
			this.addCustomFieldButton.setEnabled(true);
			this.addCustomFieldButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = new Intent(getActivity(), CustomFieldsAvailableActivity.class);
					data.putExtra("instance_custom_field", location);
					// Request code 21 is the one onActivityResult matches to apply the chosen
					// declarations.
					startActivityForResult(data, 21);
					getActivity().overridePendingTransition(2130772063, 2130772064);
				}
			});
		} else {
			this.addCustomFieldButton.setEnabled(false);
			this.addCustomFieldButton.setOnClickListener(null);
		}
	}

	/**
	 * Static entry point used by the switch listener in bindViews.
	 */
	static void setCoordinatesVisibility(LocationNewFragment fragment, int visibility) {
		fragment.updateCoordinatesViews(visibility);
	}

	private void updateCoordinatesViews(int visibility) {
		this.coordinatesLayout.setVisibility(visibility);
		// View.VISIBLE is 0, so showing the coordinates panel hides both tab labels. Passing GONE
		// (8) hides the panel and shows both labels.
		this.coordinatesLabel.setVisibility(visibility == 0 ? View.GONE : View.VISIBLE);
		this.manualLabel.setVisibility(visibility == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Attaches the given declarations to the draft by uuid and redraws the table. If the JSON or a
	 * field instance is invalid, the user sees a toast, the exception is reported and logged, and
	 * the table is not refreshed.
	 */
	private void applyCustomFieldDeclarations(ArrayList<String> customFieldUuids) {
		try {
			CustomFieldUtils.saveFields(customFieldUuids, this.location);
			this.refreshCustomFields();
		} catch (JSONException | CustomFieldInstance.CustomFieldInstanceInvalidException e) {
			Toast.makeText(getActivity(), R.string.custom_fields_invalid, Toast.LENGTH_SHORT).show();
			CrashReporting.logException(e);
			Log.e("Servicely", e.getMessage());
		}
	}

	private void onPickerResult(ActivityResult result) {
		// A cancelled or empty picker result returns early, so the inputs keep whatever text they
		// had.
		if (result == null || result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
			return;
		}
		Intent data = result.getData();
		// A missing extra is read as 0.
		double latitude = data.getDoubleExtra(LocationPickerActivity.latitudeExtra, 0);
		double longitude = data.getDoubleExtra(LocationPickerActivity.longitudeExtra, 0);
		// %f gives six decimals in the default locale, so 12.5 can appear as "12,500000".
		// saveLocation turns commas into dots before parsing, so this text still parses back to
		// 12.5.
		latitudeInput.setText(String.format(Locale.getDefault(), "%f", latitude));
		longitudeInput.setText(String.format(Locale.getDefault(), "%f", longitude));
	}

	private void onPickerClicked(View v) {
		this.launchLocationPicker();
	}

	private void launchLocationPicker() {
		Intent intent = new Intent(getActivity(), LocationPickerActivity.class);
		// Seeds the picker with the coordinates stored on the draft, not the unsaved text in the
		// inputs, so a new draft starts at 0, 0.
		intent.putExtra(LocationPickerActivity.latitudeExtra, location.getLat());
		intent.putExtra(LocationPickerActivity.longitudeExtra, location.getLng());
		pickerLauncher.launch(intent);
	}

	protected void bindViews() {
		// Requires rootView, which onCreateView sets before onViewCreated calls setUp.
		this.useCoordinatesSwitch = rootView.findViewById(R.id.use_coordinates);
		this.coordinatesLayout = rootView.findViewById(R.id.lat_lng_layout);
		this.latitudeInput = rootView.findViewById(R.id.latitude);
		this.longitudeInput = rootView.findViewById(R.id.longitude);
		this.coordinatesLabel = rootView.findViewById(R.id.coordinates_tab);
		this.manualLabel = rootView.findViewById(R.id.manual_tab);

		this.nameInput = rootView.findViewById(R.id.name);
		this.streetNameInput = rootView.findViewById(R.id.city);
		this.localityInput = rootView.findViewById(R.id.address);
		this.postcodeInput = rootView.findViewById(R.id.zip);
		this.regionInput = rootView.findViewById(R.id.phone);
		this.countryInput = rootView.findViewById(R.id.notes);

		// The switch state also decides which fields validateForm checks and is stored on the
		// location by saveLocation.
		this.useCoordinatesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				setCoordinatesVisibility(LocationNewFragment.this, checked ? View.VISIBLE : View.GONE);
			}
		});

		this.addCustomFieldButton = this.rootView.findViewById(R.id.addField);
		this.customFieldsTable = this.rootView.findViewById(R.id.custom_fields);
		// OK and cancel are both routed to this fragment's onClick.
		this.rootView.findViewById(R.id.ok).setOnClickListener(this);
		this.rootView.findViewById(R.id.cancel).setOnClickListener(this);
		((ImageButton) this.rootView.findViewById(R.id.location_picker_btn)).setOnClickListener(this::onPickerClicked);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK stops here, for every request code, before super is reached.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (requestCode == 21) {
			// A null list means no declarations were returned, so the draft's fields are left as
			// they are.
			ArrayList<String> customFieldUuids = data.getStringArrayListExtra("custom_field_declaration_uuids");
			if (customFieldUuids == null) {
				return;
			}
			this.applyCustomFieldDeclarations(customFieldUuids);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement LocationNewListener makes attach fail with a
			// ClassCastException.
			this.listener = (LocationNewFragment.LocationNewListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement IContactNewListener");
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Cancel notifies the host without validating. OK notifies only after both validation and
		// the save succeed. Clicks on any other view are ignored.
		if (id != R.id.cancel) {
			if (id == R.id.ok) {
				if (this.validateForm()) {
					if (this.saveLocation()) {
						if (this.listener != null) {
							this.listener.onSave();
						}
					}
				}
			}
		} else if (this.listener != null) {
			this.listener.onCancel();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = this.getArguments();
		if (arguments != null) {
			// Without arguments the customer stays null and is passed to createLocation as null.
			this.customer = arguments.getParcelable("customer");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		this.rootView = inflater.inflate(R.layout.fragment_location_new, container, false);
		return this.rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A draft that never went through saveLocation is deleted here, whether the form was left
		// by cancel, back or any other path.
		if (!this.saved) {
			FaDataStores.getInstance().locationStore.delete(this.location);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the custom fields on each resume, for example after returning from the field
		// chooser.
		this.refreshCustomFields();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setUp runs on every view creation, and each run creates a new draft location.
		this.setUp();
	}

	protected boolean validateForm() {
		// With coordinates on, only longitude and then latitude are required; otherwise street name
		// and then locality. Only the first missing field is reported, and the name is never required.
		if (this.useCoordinatesSwitch.isChecked()) {
			if (this.longitudeInput.getText().length() == 0) {
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.array.location_longitude_required);
				dialog.show(this.getFragmentManager(), "Alert");
				return false;
			} else if (this.latitudeInput.getText().length() == 0) {
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.array.location_latitude_required);
				dialog.show(this.getFragmentManager(), "Alert");
				return false;
			}
		} else {
			if (this.streetNameInput.getText().length() == 0) {
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.array.location_address_required);
				dialog.show(this.getFragmentManager(), "Alert");
				return false;
			} else if (this.localityInput.getText().length() == 0) {
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.array.location_type_required);
				dialog.show(this.getFragmentManager(), "Alert");
				return false;
			}
		}

		return true;
	}

	protected void createNewLocation() {
		// Example: getTime() 123456789000 divided by 10000 gives 12345678, so the name is
		// "new_12345678"; %05d only pads values shorter than five digits. The value changes every
		// ten seconds, so drafts created within the same ten seconds get the same name.
		String name = String.format(Locale.getDefault(), "new_%05d", ((int)(new Date().getTime() / 10000L)));
		// The same boxed zero is passed for both latitude and longitude.
		Double d = 0.0;
		this.location = FaDataStores.getInstance().locationStore.createLocation(this.customer, name, "", "", "",
				"", "", 0, d, d, false, new JSONArray());

		// Every declared Location custom field is attached to the new draft, so the table starts
		// with all of them.
		LinkedHashMap<String, CustomFieldDeclaration> customFieldDeclarations = Entities.getInstance().getCustomFieldDeclarations("Location");

		ArrayList<String> uuids = new ArrayList<String>();
		for (CustomFieldDeclaration dec : customFieldDeclarations.values()) {
			uuids.add(dec.getUuid());
		}

		this.applyCustomFieldDeclarations(uuids);
	}

	protected boolean saveLocation() {
		// The text fields are copied as typed, and empty strings are stored as they are.
		String str = this.nameInput.getText().toString();
		this.location.setName(str);

		str = this.streetNameInput.getText().toString();
		this.location.setStreetName(str);

		str = this.localityInput.getText().toString();
		this.location.setLocality(str);

		str = this.postcodeInput.getText().toString();
		this.location.setPostcode(str);

		str = this.regionInput.getText().toString();
		this.location.setRegion(str);

		str = this.countryInput.getText().toString();
		this.location.setCountry(str);

		str = this.latitudeInput.getText().toString();
		// Empty coordinate text keeps the draft's current value. A comma decimal such as "12,5"
		// parses as 12.5, while non-numeric text throws NumberFormatException out of this method.
		if (!str.equals("")) {
			Double value = Double.parseDouble(str.replace(",", "."));
			this.location.setLat(value);
		}

		str = this.longitudeInput.getText().toString();
		if (!str.equals("")) {
			Double value = Double.parseDouble(str.replace(",", "."));
			this.location.setLng(value);
		}

		// The location records which input mode was used, independently of the coordinate values.
		this.location.setUseLatLng(this.useCoordinatesSwitch.isChecked());

		// The custom-field table writes its values before the location itself is saved.
		this.customFieldsTable.saveToStore();

		FaDataStores.getInstance().locationStore.save(this.location);

		// Marks the draft as kept so onDestroy will not delete it; the method returns true
		// whenever no exception was thrown.
		this.saved = true;
		return true;
	}

	protected void setUp() {
		// The order matters: the button and the inputs must be bound before they are used, and the
		// draft must exist before the table loads it.
		this.bindViews();
		this.setupAddCustomFieldButton();
		this.createNewLocation();
		this.refreshCustomFields();
	}

	private boolean canAddCustomFields() {
		return true;
	}

	/**
	 * Implemented by the host activity to react to the form's two outcomes.
	 */
	interface LocationNewListener {
		void onCancel();
		void onSave();
	}
}
