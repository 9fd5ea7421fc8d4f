/*
 * Holds the asset details form (name, make, model, serial number and manufacturer) as text slots
 * keyed by the input view ids. A new-asset cell starts empty, while an edit cell copies the
 * asset's values in and keeps the asset itself. The view fills its inputs from those slots and
 * attaches watchers to them. It also picks which buttons to show from the role and wires each
 * button to an intent. Role and asset go into the parcel after the superclass state and are read
 * back in the same order.
 */
package com.ixsatra.app.ui.cells;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.ui.AssetFormFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.TextChangeWatcher;

import java.util.Objects;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

public class FormAssetDetailsInputCell extends EditCell {
	/** We can be in 2 roles */
	private enum Role { NEW_ASSET, EDIT_ASSET }

	/** Whether a new asset is created or an existing one is edited */
	private Role role;

	/** The asset being edited; not set for a new asset */
	private Asset asset;

	/** Creates the cell for a new asset */
	public FormAssetDetailsInputCell() {
		role = Role.NEW_ASSET;
	}

	/**
	 * Copies the asset's five values into the text slots; a null asset throws NullPointerException
	 * with the given message before anything is stored.
	 */
	public FormAssetDetailsInputCell(final Asset asset) throws NullPointerException {
		Objects.requireNonNull(asset, "Asset cannot be null when trying to edit one!");
		setText(R.id.assetName, asset.getName());
		setText(R.id.assetMake, asset.getMake());
		setText(R.id.assetModel, asset.getModel());
		setText(R.id.assetSerialNumber, asset.getSerialNumber());
		setText(R.id.assetManufacturer, asset.getManufacturer());
		role = Role.EDIT_ASSET;
		this.asset = asset;
	}

	/**
	 * Only the name is required; a blank name broadcasts the popup and returns false, while the
	 * other fields may stay empty.
	 */
	public boolean validate(Activity activity) {
		/* Name must be defined. */
		if (StringUtils.isBlank(getTextOrNull(R.id.assetName))) {
			new Popup(R.array.asset_name_required).broadcast();
			return false;
		}

		return true;
	}

	/* region Accessors */

	public String getMake() {
		return getTextOrNull(R.id.assetMake);
	}

	public String getManufacturer() {
		return getTextOrNull(R.id.assetManufacturer);
	}

	public String getModel() {
		return getTextOrNull(R.id.assetModel);
	}

	public String getName() {
		return getTextOrNull(R.id.assetName);
	}

	public String getSerialNumber() {
		return getTextOrNull(R.id.assetSerialNumber);
	}

	/* endregion */

	public void setSerialNumber(String serialNumber) {
		setText(R.id.assetSerialNumber, serialNumber);
	}

	public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
		@Override
		public FormAssetDetailsInputCell createFromParcel(Parcel in) {
			return new FormAssetDetailsInputCell(in);
		}

		@Override
		public FormAssetDetailsInputCell[] newArray(int size) {
			return new FormAssetDetailsInputCell[size];
		}
	};

	/**
	 * Role and then asset are read in the order writeToParcel writes them.
	 */
	private FormAssetDetailsInputCell(Parcel in) {
		super(in);
		role = Role.valueOf(in.readString());
		asset = in.readParcelable(Asset.class.getClassLoader());
	}

	@Override
	protected BackState getBackState() {
		return BackState.CONTENT;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(role.name());
		// The asset is null for a new asset; writeParcelable writes a null marker that
		// readParcelable turns back into null.
		out.writeParcelable(asset, 0);
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_form_asset_details_input;
	}

	/**
	 * Handles the inner view of the input cell.
	 *
	 * Shows the next button for a new asset and the save, cancel and
	 * delete buttons when editing one.
	 *
	 * Posts intents from its buttons:
	 * {@link AssetFormFragment.AssetFormNextClicked} {@link AssetFormFragment.AssetFormSaveClicked}
	 * {@link AssetFormFragment.AssetEditingCanceled} {@link AssetFormFragment.AssetDelete}
	 */
	public static class FormAssetDetailsInputCellView extends Cell.CellView<FormAssetDetailsInputCell> {
		/** Input or buttons, etc. */
		private EditText nameInput, makeInput, modelInput, serialInput, manufacturerInput;
		private View nextButton, saveButton, cancelButton, deleteButton, scanButton;

		/** Whether the name input still has to be focused */
		private boolean focusPending = true;

		public FormAssetDetailsInputCellView(Cell cell, Context context, ViewGroup container) {
			super(cell, context, container);
		}

		@Override
		protected void onCreateViews() {
			nameInput = findView(R.id.assetName);
			makeInput = findView(R.id.assetMake);
			modelInput = findView(R.id.assetModel);
			serialInput = findView(R.id.assetSerialNumber);
			manufacturerInput = findView(R.id.assetManufacturer);

			nextButton = findView(R.id.assetNext);
			saveButton = findView(R.id.assetSave);
			cancelButton = findView(R.id.assetCancel);
			deleteButton = findView(R.id.assetDelete);
			scanButton = findView(R.id.scanButton);
		}

		@Override
		protected void onCellBound() {
			// The buttons listed are only shown or hidden here; those not listed keep whatever
			// visibility the layout gives them.
			switch (getRole(cell)) {
				case NEW_ASSET:
					saveButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.GONE);
					break;
				case EDIT_ASSET:
					nextButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}

			// Inputs are refilled from the cell's slots on each bind, with an empty string for an
			// unset slot.
			nameInput.setText(cell.getTextOrEmpty(R.id.assetName));
			makeInput.setText(cell.getTextOrEmpty(R.id.assetMake));
			modelInput.setText(cell.getTextOrEmpty(R.id.assetModel));
			serialInput.setText(cell.getTextOrEmpty(R.id.assetSerialNumber));
			manufacturerInput.setText(cell.getTextOrEmpty(R.id.assetManufacturer));

			TextChangeWatcher.attach(nameInput, cell);
			TextChangeWatcher.attach(makeInput, cell);
			TextChangeWatcher.attach(modelInput, cell);
			TextChangeWatcher.attach(serialInput, cell);
			TextChangeWatcher.attach(manufacturerInput, cell);

			attachIntentTo(nextButton, new AssetFormFragment.AssetFormNextClicked());
			attachIntentTo(saveButton, new AssetFormFragment.AssetFormSaveClicked());
			attachIntentTo(cancelButton, new AssetFormFragment.AssetEditingCanceled());
			// The delete intent carries the cell's asset, which is null for a new asset, whose
			// delete button is hidden.
			attachIntentTo(deleteButton, new AssetFormFragment.AssetDelete(getAsset(cell)));
			attachIntentTo(scanButton, new ScannerActivity.BarcodeScanToInput());

			// focusPending lives on the view, so the name input is focused only on the first bind
			// of this view instance.
			if (focusPending) {
				focusPending = false;
				/* On the first bind, focus the name input. */
				focusEditText(nameInput);
			}
		}
	}

	/* region Helper Getters */

	static Role getRole(FormAssetDetailsInputCell cell) {
		// Package-level helpers let the nested view read the cell's private role and asset.
		return cell.role;
	}

	static Asset getAsset(FormAssetDetailsInputCell cell) {
		return cell.asset;
	}

	/* endregion */
}
