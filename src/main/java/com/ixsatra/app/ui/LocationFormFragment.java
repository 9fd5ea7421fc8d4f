package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.FormLocationDetailsInputCell;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.SystemUtils;

import java.util.List;

import org.json.JSONArray;

/**
 * Form for creating a location for a customer or editing an existing one. Which one is decided by
 * whether a location argument is present.
 */
public class LocationFormFragment extends FANormalFragment {
	
	/**
	 * Holds the form's input cell.
	 */
	private static class CellHolder extends AutoSaveContainer {
		private FormLocationDetailsInputCell cell;
	}
	
	private Customer customer;
	private Location location;
	private FormMode mode;
	private final CellHolder cellHolder = new CellHolder();
	
	@Override protected void saveEditors() { /* no op */ }
	
	public LocationFormFragment(){
		// Hands cellHolder to the base class as its auto-save container, so the input cell lives
		// there rather than in a plain field.
		setAutoSaveContainer(cellHolder);
	}

	public static class LocationFormCanceled extends FAINTENT {}

	public static class LocationSave extends FAINTENT {}
	
	public static class LocationDelete extends FAINTENT {}

	public static class LocationCreated extends FAINTENT {
		public LocationCreated() { }
		public LocationCreated(Location location){
			putExtra("location", location);
		}
	}

	public static class LocationEdited extends FAINTENT {
		public LocationEdited() { }
		public LocationEdited(Location location){
			putExtra("location", location);
		}
	}

	public static class LocationEdit extends FAINTENT {
		public LocationEdit() {
		}

		public LocationEdit(Location location) {
			putExtra("location", location);
		}
	}

	public static class LocationNew extends FAINTENT {
		public LocationNew() {
		}

		public LocationNew(Customer customer) {
			putExtra("customer", customer);
		}
	}
	
	public static class LocationDeleted extends FAINTENT {}
	
	public static class GPSRequiredQuestion extends Popup {
		public GPSRequiredQuestion() {
			super();
		}
		public GPSRequiredQuestion(int titleResourceId) {
			super(titleResourceId);
		}
	}

	/**
	 * Tells if the client is editing location details or creating them.
	 */
	private static enum FormMode {
		NEW_LOCATION,
		EDIT_LOCATION
	}

	@Override
	protected void registerIntentReceivers() {
		super.registerIntentReceivers();

		registerIntent(LocationSave.class, new FAReceiver<LocationSave>() {
			@Override
			public void deliver(LocationSave intent) {
				// LocationCreated or LocationEdited goes out only after validation and the store
				// write both succeed. On failure nothing is sent.
				if (validateInput()){
					if (mode == FormMode.NEW_LOCATION){
						new LocationCreated(location).broadcast();
					} else {
						new LocationEdited(location).broadcast();
					}
				}
			}
		});
		
		registerIntent(LocationDelete.class, new FAReceiver<LocationDelete>() {
			@Override
			public void deliver(LocationDelete intent) {
				// Deletion is refused only when the user lacks delete permission and canEditModel
				// also rejects the location. Either check passing on its own is enough to
				// continue.
				if (!Entities.getInstance().hasPermission("Location", Entities.Permissions.DELETE, true) && !FormHelper.canEditModel(location)){
					new Popup(R.array.sync_pending).broadcast();
					return;
				}
				
				switch(FaDataStores.getInstance().locationStore.getDeleteStatus(location)){
					case CAN_BE_DELETED:
						// Request code 35 routes the confirmation answer to the delete case in
						// onActivityResult. Every other outcome below shows the same popup.
						new Popup(R.array.location_delete_confirm).showPopupFromFragment(LocationFormFragment.this, 35);
						break;
					case CANNOT_USED_IN_ASSET:
					case CANNOT_USED_IN_JOB:
						new Popup(R.array.location_cannot_delete_used_in_job).broadcast();
						break;
					case CANNOT_CUSTOMER_ONLY_LOCATION:
						new Popup(R.array.location_cannot_delete_used_in_job).broadcast();
						break;
					default:
						new Popup(R.array.location_cannot_delete_used_in_job).broadcast();
				}
			}
		});

		registerIntent(MyLocationMapFragment.LocationLatLongSave.class,
				new FAReceiver<MyLocationMapFragment.LocationLatLongSave>() {
					@Override
					public void deliver(MyLocationMapFragment.LocationLatLongSave intent) {
						// The cell exists only after initFromArguments, so coordinates arriving
						// earlier are dropped.
						if (cellHolder.cell != null){
							cellHolder.cell.setCoordinates(intent.getLocation());
							refreshCells();
						}
					}
		});
		// Request code 54 sends the picked coordinates back through the matching case in
		// onActivityResult.
		registerIntent(MyLocationMapFragment.LocationCurrentView.class,
				new FAReceiver.ActivityForResultSpawner<MyLocationMapFragment.LocationCurrentView>(this, MyLocationMapActivity.class, 54));

		registerIntent(GPSRequiredQuestion.class, new FAReceiver<GPSRequiredQuestion>() {
			@Override
			public void deliver(GPSRequiredQuestion intent) {
				// Request code 55 brings the answer back to the GPS-settings case in
				// onActivityResult.
				intent.showPopupFromFragment(LocationFormFragment.this, 55);
			}
		});

	}

	/**
	 * Validates user input and saves location details
	 * @return Whether validation/saving was successful.
	 */
	private boolean validateInput() {
		// Requires the cell built in initFromArguments; validation stops before anything is
		// written.
		if (!cellHolder.cell.validate(getFaActivity())){
			return false;
		}

		final boolean success = saveLocation(cellHolder.cell.getName(),
				cellHolder.cell.getCode(),
				cellHolder.cell.getStreet(),
				cellHolder.cell.getNotes(),
				cellHolder.cell.getCity(),
				cellHolder.cell.getZip(),
				cellHolder.cell.isCustomLatLong(),
				cellHolder.cell.getLatitude(),
				cellHolder.cell.getLongitude(),
				null);

		if (!success){
			new Popup(R.array.location_save_failed).broadcast();
			return false;
		}
		
		return true;
	}

	/**
	 * Deletes the {@link #location} and resets it to null.
	 * @return {@code true} if a deletion took place, {@code false} otherwise.
	 */
	private boolean clearDeletedLocation() {
		// location becomes null only when the store reports the delete succeeded, so a failed
		// delete leaves the form on the same object.
		if (location != null && dataStores.locationStore.delete(location)){
			location = null;
			return true;
		}
		return false;
	}

	/**
	 * A container for save location logic
	 * @param name The location's name
	 * @param code The location's code
	 * @param street The location's street
	 * @param notes The location's notes
	 * @param city The location's city
	 * @param zip The location's zip code
	 * @param customLatLong Whether location has custom coordinates
	 * @param latitude The location's latitude
	 * @param longitude The location's longitude
	 * @param customFields The location's custom fields
	 *
	 * @return Whether the LocationSave operation succeeded.
	 */
	private boolean saveLocation(String name, String code, String street, String notes, String city, String zip, boolean customLatLong, Double latitude, Double longitude, JSONArray customFields) {
		// New Location
		if (location == null){
			// A null location means create mode. create returning null counts as failure, and the
			// next save will try to create again.
			location = dataStores.locationStore.createLocation(
					customer,
					name,
					street,
					city,
					"",
					"",
					zip,
					0,
					latitude,
					longitude,
					customLatLong,
					customFields
					);
			return location != null;

			// Editing existing location
		} else {
			// When customLatLong is false, the stored latitude and longitude are left as they were
			// rather than overwritten with the cell values.
			location.setUseLatLng(customLatLong);
			location.setName(name);
			if (customLatLong){
				location.setLat(latitude);
				location.setLng(longitude);
			}
			location.setCode(code);
			location.setStreetName(street);
			location.setNotes(notes);
			location.setLocality(city);
			location.setPostcode(zip);
			return dataStores.locationStore.save(location);
		}
	}

	@Override
	protected void initFromArguments(Bundle bundle) {
		customer = bundle.getParcelable("customer");
		location = bundle.getParcelable("location");

		final boolean isBilling;
		if (location != null){
			mode = FormMode.EDIT_LOCATION;
			// New locations always start as non-billing; only an existing location carries its own
			// flag.
			isBilling = location.isBilling();
		} else {
			mode = FormMode.NEW_LOCATION;
			isBilling = false;
		}

		// Create cell object
		if (cellHolder.cell == null){
			// Built only when no cell exists, so repeated calls keep the existing cell and
			// whatever it already holds.
			cellHolder.cell = new FormLocationDetailsInputCell(
					location,
					isBilling);
		}
	}

	@Override
	protected void populateCells(List<Cell> cells) {
		cells.clear();
		cells.add(cellHolder.cell);
	}

	@Override
	protected String getTitle() {
		if (mode == FormMode.EDIT_LOCATION){
			// location can be null here after a confirmed delete has cleared it, hence the
			// fallback title.
			return location == null ? "Location" : location.getName();
		} else {
			return getString(R.string.new_location);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 56 is handled whatever the result code, because its outcome is read from the GPS
		// state rather than from the returned result.
		if(resultCode != Activity.RESULT_OK && requestCode != 56){
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// Stays false when no data comes back, which reads as a negative answer.
		boolean answer = false;
		if (data!=null){
			answer = data.getBooleanExtra("alert_positive_action", answer);
		}
		switch (requestCode) {
			// Coordinates picked on the map
			case 54:
				MyLocationMapFragment.LocationLatLongSave intent =
						new MyLocationMapFragment.LocationLatLongSave(
								(android.location.Location)data.getParcelableExtra("location_current")
						);
				queueIntent(intent);
				break;
			// Delete confirmation
			case 35:
				// LocationDeleted is queued only when the user confirmed and the store actually
				// deleted the row.
				if (answer && clearDeletedLocation()){
					queueIntent(new LocationFormFragment.LocationDeleted());
				}
				break;
			// GPS required question
			case 55:
				if (answer){
					Intent gpsOptionsIntent = SystemUtils.createPhoneSettingsIntent();
					try{
						// The settings screen reports back under 56. If no activity can handle it,
						// the exception is recorded and the flow simply ends.
						startActivityForResult(gpsOptionsIntent, 56);
					} catch (ActivityNotFoundException e) {
						CrashReporting.recordException(e);
					}
				}
				break;
			// Back from the phone's settings
			case 56:
				// The map picker is relaunched under 54 only once GPS has been turned on.
				if(SystemUtils.isGpsEnabled()){
					new MyLocationMapFragment.LocationCurrentView().launchFromFragment(LocationFormFragment.this,
							MyLocationMapActivity.class, 54);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
