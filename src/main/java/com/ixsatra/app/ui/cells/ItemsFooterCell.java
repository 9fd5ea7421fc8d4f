/*
 * Defines a footer cell that only inflates items_footer_cell; its view finds no child views and
 * binds no data, so the layout alone sets its appearance.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class ItemsFooterCell extends Cell {

	@Override
	public int getLayoutId() {
		return R.layout.items_footer_cell;
	}


	public static class ItemsFooterCellView extends Cell.CellView<ItemsFooterCell> {
		public ItemsFooterCellView(Cell cell, Context context, ViewGroup parent) {
			super(cell, context, parent);
		}

		@Override
		protected void onCreateViews() {}

		@Override
		protected void onCellBound() {}
	}
}
