/*
 * Defines a read-only cell that shows one Item: its name, part number, description and taxable
 * flag, plus price and cost rows that appear only with view permission on the matching Product
 * attribute. For tax systems 1, 3, 4 and 5, two dropdowns are filled with the tax rate labels and
 * set to the item's two tax indices; every bind disables them. An edit row, visible when the user
 * may update products or the model is writable, is bound to ItemFormFragment's ItemEdit for the
 * item.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.ui.ItemFormFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.Taxes;

import java.math.BigDecimal;
import java.util.List;

public class ItemViewCell extends Cell {
	/**
	 * Must be set before binding, because onCellBound dereferences it without a null check.
	 */
	public Item item;


	@Override
	protected BackState getBackState() {
		return BackState.CONTENT;
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_view_cell;
	}


	public static class ItemViewCellView extends CellView<ItemViewCell> {

		private TextView nameView;
		private TextView codeView;
		private TextView descriptionView;

		private TextView priceView;
		private View priceRow;
		private TextView costView;
		private View costRow;

		private CheckedTextView taxableCheck;

		private View firstDropdownRow;
		private View secondDropdownRow;
		private Spinner primaryTaxSpinner;
		private Spinner secondaryTaxSpinner;

		private View editButtonRow;

		public ItemViewCellView(Cell cell, Context context, ViewGroup parent) {
			super(cell, context, parent);
		}

		@Override
		protected void onCreateViews() {
			nameView = (TextView) findView(R.id.item_name);
			codeView = (TextView) findView(R.id.product_code);
			descriptionView = (TextView) findView(R.id.item_description);

			priceRow = findView(R.id.item_price_row);
			priceView = (TextView) findView(R.id.item_price);

			costRow = findView(R.id.item_cost_row);
			costView = (TextView) findView(R.id.item_cost);

			taxableCheck = (CheckedTextView) findView(R.id.item_taxable_within_context);

			firstDropdownRow = findView(R.id.first_dropdown_row);
			secondDropdownRow = findView(R.id.second_dropdown_row);
			primaryTaxSpinner = (Spinner) findView(R.id.primary_tax_spinner);
			secondaryTaxSpinner = (Spinner) findView(R.id.secondary_tax_spinner);

			editButtonRow = findView(R.id.edit_button_row);
		}

		/**
		 * Builds a new adapter on each call, so the two spinners show the same labels through
		 * separate adapters. The item's tax indices are positions in this label list.
		 */
		private void populateTaxSpinner(Spinner t){
			// fill in the values to the dropdowns
			List<String> rate_labels = Taxes.getTaxRateLabels();

			ArrayAdapter<String> rate_labels_adapter = new ArrayAdapter<String>(getContext(),
					R.layout.simple_spinner_item,
					rate_labels);
			rate_labels_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			t.setAdapter(rate_labels_adapter);

		}

		@Override
		protected void onCellBound() {

			nameView.setText(cell.item.getName());
			// codeView gets the part number and descriptionView gets the description.
			codeView.setText(cell.item.getPartNumber());
			descriptionView.setText(cell.item.getDescription());

			firstDropdownRow.setVisibility(View.GONE);
			secondDropdownRow.setVisibility(View.GONE);
			taxableCheck.setChecked(cell.item.isTaxable());

			// Visible when either the Product UPDATE permission or the model writability check
			// passes; INVISIBLE keeps the row's space in the layout.
			if(Entities.getInstance().hasPermission("Product", Entities.Permissions.UPDATE, true) || FormHelper.isModelWritable(cell.item))
				editButtonRow.setVisibility(View.VISIBLE);
			else
				editButtonRow.setVisibility(View.INVISIBLE);

			// The tax dropdowns are only shown for these tax systems
			int taxSystem = FAApplication.getSettings().getTaxSystem();
			if(taxSystem == 1 || taxSystem == 3 ||
					taxSystem == 4 || taxSystem == 5) {
				populateTaxSpinner(primaryTaxSpinner);
				populateTaxSpinner(secondaryTaxSpinner);
				// The adapter must be set first, so that the index refers to a position in the
				// freshly loaded labels.
				primaryTaxSpinner.setSelection(cell.item.getTaxIndex1());
				((ArrayAdapter) primaryTaxSpinner.getAdapter()).notifyDataSetChanged();
				secondaryTaxSpinner.setSelection(cell.item.getTaxIndex2());
				((ArrayAdapter) secondaryTaxSpinner.getAdapter()).notifyDataSetChanged();;

				firstDropdownRow.setVisibility(View.VISIBLE);
				secondDropdownRow.setVisibility(View.VISIBLE);
			}
			// Disabled whatever the tax system, so the dropdowns only display values.
			primaryTaxSpinner.setEnabled(false);
			secondaryTaxSpinner.setEnabled(false);

			// Without view permission on unit_price the row is GONE; a null price shows empty
			// text.
			if (Entities.getInstance().hasAttributePermission("Product", "unit_price", Entities.Permissions.VIEW, true))
			{
				BigDecimal unit_price = cell.item.getUnitPrice();
				priceView.setText(unit_price != null ? unit_price.toString() : null);
				priceRow.setVisibility(View.VISIBLE);
			}
			else
			{
				priceRow.setVisibility(View.GONE);
			}


			// Same rule as the price row, applied to the unit_cost attribute.
			if (Entities.getInstance().hasAttributePermission("Product", "unit_cost", Entities.Permissions.VIEW, true))
			{
				BigDecimal unit_cost = cell.item.getUnitCost();
				costView.setText(unit_cost != null ? unit_cost.toString() : null);
				costRow.setVisibility(View.VISIBLE);
			}
			else
			{
				costRow.setVisibility(View.GONE);
			}

			if(Entities.getInstance().hasPermission("Product", Entities.Permissions.UPDATE, true) || FormHelper.isModelWritable(cell.item)){
				primaryTaxSpinner.setEnabled(false);
				secondaryTaxSpinner.setEnabled(false);
			}

			// Binds an ItemEdit for this item to the edit row.
			attachIntentTo(editButtonRow, new ItemFormFragment.ItemEdit(cell.item));
		}
	}
}
