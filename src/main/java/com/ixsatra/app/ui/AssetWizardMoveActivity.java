/*
 * Collects a customer, location, area text and contact for moving an asset, and returns them to
 * the caller as an AssetMoved result. The steps chain customer, location, contact, finish, and
 * each step is skipped when its MoveState field is already set, for example from the extras
 * initActivityState reads. Picking a location opens an area input popup with request code 72;
 * onActivityResult queues AssetAreaInputted, whose receiver stores the text and moves to the
 * contact step.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.Popup;

public class AssetWizardMoveActivity extends FASinglePaneActivity {
	
	/**
	 * Shared by every step method and receiver, and handed to setAutoSaveContainer in the
	 * constructor.
	 */
	private final MoveState wizardState = new MoveState();
	
	public AssetWizardMoveActivity() {
		setAutoSaveContainer(wizardState);
	}
	
	public static class AssetMoveCustomer extends FAINTENT {
	}
	
	public static class AssetMoveLocation extends FAINTENT {
		public AssetMoveLocation() {
		}

		public AssetMoveLocation(Customer customer, Contact contact) {
			this.putExtra("customer", customer);
			this.putExtra("contact", contact);
		}
	}
	
	public static class AssetMoved extends FAINTENT {
		public AssetMoved() {
		}

		public AssetMoved(Location location, String area, Contact contact) {
			this.putExtra("location", location);
			this.putExtra("asset_area", area);
			this.putExtra("contact", contact);
		}
	}
	
	public static class AssetMoveContact extends FAINTENT {
		public AssetMoveContact() {
		}

		/**
		 * Its keys match the ones initActivityState reads, so a caller can preset customer,
		 * location and area, and the wizard then starts further along.
		 */
		public AssetMoveContact(Customer customer, Location location, String newAssetAreaText) {
			this.putExtra("customer", customer);
			this.putExtra("location", location);
			this.putExtra("asset_area", newAssetAreaText);
		}
	}
	
	private static class MoveState extends AutoSaveContainer {
		private Customer customer;
		private Location location;
		private Contact contact;
		private String areaText;
	}
	
	private void showAreaDialog() {
		// 72 is the request code handled in onActivityResult
		new Popup(R.array.asset_area_input)
			.putExtra("input_hint", R.string.enter_area)
			.showInputPopup(this, 72);
	}
	
	private void showContactStep() {
		// A preset contact finishes the wizard immediately with whatever state has been collected.
		if (wizardState.contact == null) {
			showFragment(new ContactsFragment(), new ContactsFragment.AssetMoveContactPick(wizardState.customer));
		} else {
			finishWithResult();
		}
	}
	
	private void showCustomerStep() {
		if (wizardState.customer == null) {
			showFragment(new CustomersFragment(), new CustomersFragment.AssetMoveCustomerPick());
		} else {
			showLocationStep();
		}
	}
	
	private void showLocationStep() {
		// With a preset location no area popup is shown, so areaText keeps the value read in
		// initActivityState.
		if (wizardState.location == null) {
			showFragment(new LocationsFragment(), new LocationsFragment.AssetMoveLocationPick(wizardState.customer));
		} else {
			showContactStep();
		}
	}
	
	private void finishWithResult() {
		// The AssetMoved intent becomes the result data, carrying location, asset_area and
		// contact.
		setResult(RESULT_OK, new AssetMoved(wizardState.location, wizardState.areaText, wizardState.contact));
		finish();
	}
	
	
	private FAReceiver<CustomersFragment.CustomerPicked> customerPickedReceiver = new FAReceiver<CustomersFragment.CustomerPicked>() {
		@Override
		public void deliver(CustomersFragment.CustomerPicked e) {
			wizardState.customer = e.getCustomer();
			showLocationStep();
		}
	};
	
	private FAReceiver<LocationsFragment.LocationPicked> locationPickedReceiver = new FAReceiver<LocationsFragment.LocationPicked>() {
		@Override
		public void deliver(LocationsFragment.LocationPicked e) {
			wizardState.location = e.getLocation();
			// The area is asked for after every location pick, before the contact step.
			showAreaDialog();
		}
	};
	
	private FAReceiver<AssetWizardNewAssetActivity.AssetAreaInputted> areaInputReceiver = new FAReceiver<AssetWizardNewAssetActivity.AssetAreaInputted>() {
		@Override
		public void deliver(AssetWizardNewAssetActivity.AssetAreaInputted e) {
			wizardState.areaText = e.getArea();
			showContactStep();
		}
	};
	
	private FAReceiver<ContactsFragment.ContactPicked> contactPickedReceiver = new FAReceiver<ContactsFragment.ContactPicked>() {
		@Override
		public void deliver(ContactsFragment.ContactPicked e) {
			wizardState.contact = e.getContact();
			finishWithResult();	
		}
	};
	
	@Override
	protected void registerEventReceivers() {
		super.registerEventReceivers();
		registerReceiver(CustomersFragment.CustomerPicked.class, customerPickedReceiver);
		registerReceiver(LocationsFragment.LocationPicked.class, locationPickedReceiver);
		registerReceiver(AssetWizardNewAssetActivity.AssetAreaInputted.class, areaInputReceiver);
		registerReceiver(ContactsFragment.ContactPicked.class, contactPickedReceiver);
	}

	@Override
	protected void initActivityState(Bundle savedInstanceState) {
		wizardState.customer = savedInstanceState.getParcelable("customer");
		wizardState.location = savedInstanceState.getParcelable("location");
		wizardState.areaText = savedInstanceState.getString("asset_area");
		wizardState.contact = savedInstanceState.getParcelable("contact");
	}
	
	@Override
	protected void createInitialFragment() {
		showCustomerStep();
	}
	
	@Override
	protected boolean usesDetailLayout() {
		return isUseTwoPane();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results return here before the switch, so they never reach the superclass either.
		if (resultCode != RESULT_OK) return;
		
		switch(requestCode) {
		case 72:
			// A negative answer queues nothing, so the wizard does not advance past the location
			// step.
			boolean positive = data.getBooleanExtra("alert_positive_action", false);
			if (positive) {
				String newAssetAreaText = data.getStringExtra("input_text");
				// Queues the same event that the add-to-job dialog broadcasts, so
				// areaInputReceiver handles both sources the same way.
				addPendingIntent(new AssetWizardNewAssetActivity.AssetAreaInputted(newAssetAreaText));
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
