/*
 * A list cell that shows one Location: its name, a multi-line address, coordinates and optional
 * billing badge, label and text input. Each bind chooses which buttons to show from permissions,
 * the readOnly, hideEdit, isSelectable and showPick flags, and whether the location has
 * coordinates. In selectable mode the whole row broadcasts LocationPicked and the edit and
 * navigate buttons are hidden; otherwise those buttons open the edit form and a map. The input
 * sub-cell is written to and read from a Parcel after the superclass state.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.ui.JobHistoryFragment;
import com.ixsatra.app.ui.LocationFormFragment;
import com.ixsatra.app.ui.LocationsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.widgets.DontPressWithParentButton;
import com.google.android.gms.maps.model.LatLng;

public class LocationListCell extends EditCell {

	public Location location;
	public Asset asset;
	public Customer customer;
	public boolean isSelectable;
	public boolean readOnly;
	public String label;
	public boolean showLabel;
	public boolean showInput;
	/**
	 * Sub-cell bound into the embedded text input view when showInput is set. It is created in
	 * both constructors, so it is never null.
	 */
	public FormTextInputCell input;
	public boolean showPick;
	public boolean hideEdit;

	public LocationListCell() {
		super();
		input = new FormTextInputCell();
	}

	/*implementations*/

	@Override
	public int getLayoutId() {
		return R.layout.cell_location_view;
	}

	/**
	 * Widgets are found once in onCreateViews; onCellBound sets every visibility and listener
	 * again on each bind, because a reused view may keep state from an earlier location.
	 */
	public static class LocationListCellView extends CellView<LocationListCell> {

		private TextView labelView;
		private TextView addressView;
		private TextView labelAddressView;
		private TextView notesView;
		private View mapIcon;
		private TextView latitudeView;
		private TextView longitudeView;
		private View navigateButton;
		private DontPressWithParentButton editButton;
		private DontPressWithParentButton historyButton;
		private DontPressWithParentButton pickButton;
		private View badgeView;
		private FormTextInputCell.FormTextInputCellView inputView;

		public LocationListCellView(Cell cell, Context context, ViewGroup group) {
			super(cell, context, group);
		}

		@Override
		protected void onCreateViews() {
			labelView = (TextView) findView(R.id.location_header);
			addressView = (TextView) findView(R.id.tv_address);
			labelAddressView = (TextView)findView(R.id.tv_location_label);
			notesView = (TextView) findView(R.id.tv_notes);
			mapIcon = findView(R.id.iv_locationtype);
			latitudeView = (TextView) findView(R.id.tv_latitude);
			longitudeView = (TextView) findView(R.id.tv_longitude);
			navigateButton = findView(R.id.ll_location_navigate);
			editButton = (DontPressWithParentButton) findView(R.id.bt_edit);
			historyButton = (DontPressWithParentButton) findView(R.id.bt_location_history);
			pickButton = (DontPressWithParentButton) findView(R.id.bt_location_select);
			badgeView = findView(R.id.tv_billing_badge);
			inputView = (FormTextInputCell.FormTextInputCellView) findView(R.id.et_location_label);
		}

		/**
		 * The edit button is shown when the user may update locations, when the model is writable,
		 * or when readOnly is set, unless hideEdit is set. The isSelectable branch below can still
		 * hide it afterwards.
		 */
		@Override
		protected void onCellBound() {

			// decide on if we can edit
			if ((Entities.getInstance().hasPermission("Location", Entities.Permissions.UPDATE, true) || FormHelper.isModelWritable(cell.location) || cell.readOnly) && !cell.hideEdit) {
				editButton.setVisibility(View.VISIBLE);
			} else {
				editButton.setVisibility(View.INVISIBLE);
			}

			//location label
			if(cell.showLabel){
				// The label mode shows the header plus labelAddressView and hides addressView, and
				// the plain mode does the reverse. Both text views get the name, so whichever one
				// is visible shows it.
				labelView.setText(cell.label);
				labelView.setVisibility(View.VISIBLE);
				labelAddressView.setVisibility(View.VISIBLE);
				addressView.setVisibility(View.GONE);
			}else{
				labelView.setVisibility(View.GONE);
				labelAddressView.setVisibility(View.GONE);
				addressView.setVisibility(View.VISIBLE);
			}

			// Name.
			String name = cell.location.getName();
			// A null name is shown as an empty string so text left from an earlier bind does not
			// remain.
			addressView.setText((name == null) ? "" : name);
			labelAddressView.setText((name == null) ? "" : name);

			// Address.
			notesView.setText(cell.location.getFormattedAddress("\n"));

			// Icon.
			mapIcon.setVisibility((cell.location.isUseLatLng()) ? View.VISIBLE : View.GONE);

			// Lat/lng.
			LatLng latLng = cell.location.getLatLng();
			// The coordinates are formatted with the common_formatNumber string resource. Without
			// coordinates both views show the common_unavailable text.
			if (latLng != null) {
				String fmt = getContext().getString(R.string.common_formatNumber);
				latitudeView.setText(String.format(fmt, latLng.latitude));
				longitudeView.setText(String.format(fmt, latLng.longitude));
			} else {
				String unavailable = getContext().getString(R.string.common_unavailable);
				latitudeView.setText(unavailable);
				longitudeView.setText(unavailable);
			}

			// Selectable mode hides edit and navigate outright, overriding the permission-based
			// edit visibility set at the top.
			if (cell.isSelectable == true) {
				editButton.setVisibility(View.INVISIBLE);
				navigateButton.setVisibility(View.INVISIBLE);
			} else {
				// navigation button
				if (cell.location.getLatLng() != null) {
					// The navigate button is enabled only when coordinates exist; the handler
					// checks them again when it is clicked.
					navigateButton.setOnClickListener(new NavigateButtonHandler());
					navigateButton.setEnabled(true);
				} else {
					navigateButton.setEnabled(false);
				}


				//edit button
				if (cell.readOnly) {
					// The listener is cleared as well as the button disabled, so an edit intent
					// attached during an earlier bind of this view cannot fire.
					editButton.setEnabled(false);
					editButton.setOnClickListener(null);
				} else {
					editButton.setEnabled(true);
					attachIntentTo(editButton, new LocationFormFragment.LocationEdit(cell.location));
				}
			}

			//hooking up location history
			if (FAApplication.isSettingsComplete() && !cell.isSelectable) {
				// History is offered only once settings are complete and never in selectable mode.
				historyButton.setVisibility(View.VISIBLE);
				historyButton.setOnClickListener(new HistoryButtonHandler());
			} else {
				historyButton.setVisibility(View.INVISIBLE);
			}

			//show billing badge?
			if (cell.location.isBilling()) {
				badgeView.setVisibility(View.VISIBLE);
			} else {
				badgeView.setVisibility(View.GONE);
			}


			// The input sub-cell is bound only while visible, so a hidden input keeps its previous
			// binding.
			if (cell.showInput) {
				inputView.setVisibility(View.VISIBLE);
				inputView.bind(cell.input);
			} else {
				inputView.setVisibility(View.GONE);
			}

			// The row click listener is set on every bind but does nothing unless the cell is
			// selectable.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(cell.isSelectable){
						new LocationsFragment.LocationPicked(cell.location).broadcast();
					}
				}
			});

			//pick button
			if(cell.showPick){
				// The pick intent carries the cell's customer, which may be null if the caller did
				// not set one.
				pickButton.setVisibility(View.VISIBLE);
				attachIntentTo(pickButton, new LocationsFragment.LocationPick(cell.customer));
			}else{
				pickButton.setVisibility(View.GONE);
			}

		}

		/**
		 * Requires the customer-history workflow permission, otherwise it shows the permissions
		 * popup. Asset history takes priority, and location history is used only when no asset is
		 * set.
		 */
		private class HistoryButtonHandler implements OnClickListener {
			@Override
			public void onClick(View v) {
				if (FAWorkflowPermissions.isCustomerHistoryEnabled()) {
					//see if we have an asset, asset history is available
					if(cell.asset != null){
						new JobHistoryFragment.AssetHistoryView(cell.asset).broadcast();
					}else {
						//otherwise we redirect to location history
						new JobHistoryFragment.LocationHistoryView(cell.location).broadcast();

					}
				} else {
					new Popup(R.array.required_permissions).broadcast();
				}
			}
		}

		/**
		 * Logs the analytics event before checking coordinates, so the event is recorded even when
		 * no map is opened. The map intent receives the location's uuid and name, not the
		 * coordinates.
		 */
		private class NavigateButtonHandler implements OnClickListener {
			@Override
			public void onClick(View v) {
				AnalyticSingleton.INSTANCE.logEvent(Actions.SHOW_CUSTOMER_LOCATION_ON_MAP_FROM_JOB);
				if (cell.location.getLatLng() != null) {
					Intent intent =
							IntentGeneratorKt.locationMapIntentWithExtra(
									getContext(),
									cell.location.getUuid(),
									cell.location.getName()
							);
					getContext().startActivity(intent);
				}
			}
		}

	}

	/**
	 * Parcelable factory that rebuilds cells through the Parcel constructor below.
	 */
	public static final Parcelable.Creator<LocationListCell> CREATOR
			= new Parcelable.Creator<LocationListCell>() {
		public LocationListCell createFromParcel(Parcel in) {
			return new LocationListCell(in);
		}

		public LocationListCell[] newArray(int size) {
			return new LocationListCell[size];
		}
	};

	/**
	 * Reads the superclass state first and then the input, which is the same order writeToParcel
	 * writes them; reordering either side would misread the parcel.
	 */
	public LocationListCell(Parcel in) {
		super(in);
		input = new FormTextInputCell(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		input.writeToParcel(out, flags);
	}

	/**
	 * Selectable rows use the clickable background and others use the plain content background.
	 */
	@Override
	protected BackState getBackState() {
		return (isSelectable) ? BackState.CLICKABLE : BackState.CONTENT;
	}

}
