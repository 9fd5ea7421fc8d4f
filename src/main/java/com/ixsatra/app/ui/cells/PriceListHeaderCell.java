/*
 * A header row for the price list that has no bound data. Its layout switches between a glossy
 * section header and the standard price-list header.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class PriceListHeaderCell extends Cell {

    public boolean alternateLayout;
    public boolean isCost;

	public PriceListHeaderCell() {
		super();
	}
	

	/*implementations*/

	@Override
	public int getLayoutId(){
		// alternateLayout must be set before the layout id is requested, because it decides which
		// layout is inflated.
		return alternateLayout ? R.layout.cell_section_header_glossy : R.layout.cell_price_list_header;
	}

	public static class PriceListHeaderCellView extends CellView<PriceListHeaderCell> {

		public PriceListHeaderCellView(Cell cell, Context context, ViewGroup group) {
			super(cell, context, group);
		}

		/**
		 * The layouts carry only static content, so nothing is looked up or bound.
		 */
		@Override protected void onCreateViews() {}
		@Override protected void onCellBound() {}
		
	}

	@Override
	protected BackState getBackState() {
		return BackState.HEADER_GLOSSY;
	}

}
