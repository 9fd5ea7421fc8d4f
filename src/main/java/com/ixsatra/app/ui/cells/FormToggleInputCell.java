/*
 * Defines a form cell with a label and an on/off switch, parceled with its label, checked and
 * enabled state, and the view that binds it. When the switch changes, the view retints the track
 * and writes the new value into the Settings it fetched at construction, but only if the label
 * equals one of five settings strings. The label therefore serves both as display text and as the
 * key that selects which setting is written.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.Settings;

public class FormToggleInputCell extends EditCell {
	public String label = "";
	public boolean checked = false;
	public boolean enabled = true;


	@Override
	protected BackState getBackState() {
		return BackState.CONTENT;
	}

	/**
	 * Creates cells through the Parcel constructor, which reads fields in writeToParcel's order.
	 */
	public static final Parcelable.Creator<FormToggleInputCell> CREATOR = new Parcelable.Creator<FormToggleInputCell>() {
		@Override
		public FormToggleInputCell createFromParcel(Parcel source) {
			return new FormToggleInputCell(source);
		}

		@Override
		public FormToggleInputCell[] newArray(int size) {
			return new FormToggleInputCell[size];
		}
	};


	@Override
	public int getLayoutId() {
		return R.layout.form_toggle_input_cell;
	}

	/**
	 * Restores label, checked and enabled after the superclass state.
	 */
	public FormToggleInputCell(Parcel in) {
		super(in);
		label = in.readString();
		checked = in.readInt() != 0;
		enabled = in.readInt() != 0;
	}

	/**
	 * Booleans are stored as ints 1 and 0, in the same order the Parcel constructor reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(label);
		dest.writeInt(checked ? 1 : 0);
		dest.writeInt(enabled ? 1 : 0);
	}

	public FormToggleInputCell() {
		super();
	}


	public static class FormToggleInputCellView extends CellView<FormToggleInputCell> {
		private TextView labelView;
		private SwitchCompat toggle;
		private Settings settings;
		public FormToggleInputCellView(Cell cell, Context context, ViewGroup parent) {
			super(cell, context, parent);
			settings = FAApplication.getSettings();
		}
        

		@Override
		protected void onCreateViews() {
			labelView = (TextView) findView(R.id.toggle_input_name);
			toggle = (SwitchCompat) findView(R.id.toggle_field);
			toggle.setEnabled(cell.enabled);
			// The grey multiply tint is the unchecked look; onCellBound replaces it when the cell
			// is checked.
			toggle.getTrackDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		}


		@Override
		protected void onCellBound() {
			toggle.setEnabled(cell.enabled);
			// Only the checked case is tinted here, so an unchecked cell keeps the grey set in
			// onCreateViews.
			if(cell.checked){
				toggle.getTrackDrawable().setColorFilter(getResources().getColor(R.color.toggle_track_on), PorterDuff.Mode.MULTIPLY);
			}
			labelView.setText(cell.label);
			// Runs before this bind's listener is attached, so restoring the state does not
			// trigger that listener.
			toggle.setChecked(cell.checked);
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					toggle.getTrackDrawable().setColorFilter(isChecked ? getResources().getColor(R.color.toggle_track_on) : Color.GRAY, PorterDuff.Mode.MULTIPLY);
					//TODO: CAN WE DO BETTER THAN HARDCODING THE STRING?
					if(cell.label.equals(getResources().getString(R.string.settings_https))) {
						settings.setHttps(isChecked);
					} else if(cell.label.equals(getResources().getString(R.string.settings_double_signature))) {
						settings.setEnableDoubleSignature(isChecked);
					} else if(cell.label.equals(getResources().getString(R.string.settings_asset_name_in_jobs_list))) {
						settings.setAssetNameInJobsList(isChecked);
					} else if(cell.label.equals(getResources().getString(R.string.settings_geo_ordering))) {
						settings.setGeoOrdering(isChecked);
					} else if(cell.label.equals(getResources().getString(R.string.settings_orientation_lock))) {
						// Orientation lock is stored as 1 when on and 0 when off.
						settings.setOrientation(isChecked ? 1 : 0);
					}
				}
			});
		}


	}
}
