/*
 * A summary cell that shows a labelled amount, a note, a tax figure and a total from five public
 * fields, all copied into text views on each bind.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

import java.math.BigDecimal;

public class PriceOverviewCell extends Cell {

	/**
	 * The amount, tax and total are printed with toString, so all three must be non-null before
	 * binding; the label and note are passed to setText as they are.
	 */
	public String label;
	public BigDecimal amount;
	public String note;
	public BigDecimal tax;
	public BigDecimal total;

	public PriceOverviewCell() {
		super();
	}


	/*implementations*/

	@Override
	public int getLayoutId() {
		return R.layout.cell_price_overview;
	}

	public static class PriceOverviewCellView extends CellView<PriceOverviewCell> {

		private TextView noteView;
		private TextView taxView;
		private TextView totalView;
		private TextView labelView;
		private TextView amountView;

		public PriceOverviewCellView(Cell cell, Context context, ViewGroup group) {
			super(cell, context, group);
		}

		@Override
		protected void onCreateViews() {
			noteView = (TextView) findView(R.id.tv_pricenote);
			taxView = (TextView) findView(R.id.tv_pricesubtotal_taxes);
			totalView = (TextView) findView(R.id.tv_pricesubtotal_total);
			labelView = (TextView) findView(R.id.tv_pricesubtotal_label);
			amountView = (TextView) findView(R.id.tv_pricesubtotal_amount);
		}

		/**
		 * Every field is written on every bind, so a reused view shows no stale values.
		 */
		@Override
		protected void onCellBound() {
			labelView.setText(cell.label);
			amountView.setText(cell.amount.toString());
			noteView.setText(cell.note);
			taxView.setText(cell.tax.toString());
			totalView.setText(cell.total.toString());
		}

	}

	@Override
	protected BackState getBackState() {
		return BackState.CONTENT;
	}

}
