/*
 * A cell for a labelled subtotal line that copies its label and the amount's plain BigDecimal text
 * into two text views on each bind.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

import java.math.BigDecimal;

public class PricesSubtotalCell extends Cell {
	
	/**
	 * The amount must be non-null when the view binds, because onCellBound calls toString on it.
	 */
	public String label;
	public BigDecimal amount;

	public PricesSubtotalCell() {
		super();
	}


	/*implementations*/

	@Override
	public int getLayoutId() {
		return R.layout.cell_prices_subtotal;
	}

	public static class PricesSubtotalCellView extends CellView<PricesSubtotalCell> {
		
		private TextView labelView;
		private TextView amountView;

		public PricesSubtotalCellView(Cell cell, Context context, ViewGroup group) {
			super(cell, context, group);
		}

		@Override
		protected void onCreateViews() {
			labelView = (TextView) findView(R.id.cell_prices_subtotal_label);
			amountView = (TextView) findView(R.id.cell_prices_subtotal_amount);
		}

		/**
		 * The amount is shown in the form BigDecimal's toString gives, with no currency
		 * formatting.
		 */
		@Override
		protected void onCellBound() {
			labelView.setText(cell.label);
			amountView.setText(cell.amount.toString());
		}
		
	}

	/**
	 * Uses the TIP background instead of the CONTENT background that the overview and location
	 * cells use.
	 */
	@Override
	protected BackState getBackState() {
		return BackState.TIP;
	}

}
