/*
 * A row in a job's price list for one priced entry, either a task accomplishment or a billable
 * item bind. On bind it chooses the unit amount from the showsCost and isTaxIncluded flags, takes
 * the quantity (1 for accomplishments), and shows the amount, the quantity and their product. It
 * then sets the chevron and selection marker, and, unless locked, attaches an expand or contract
 * intent for the accomplishment or the bind.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.JobPricesFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.DecimalUtils;
import com.ixsatra.app.utils.Taxes;

import java.math.BigDecimal;

public class PriceListCell extends Cell {
	
	/**
	 * Holds either a task with its accomplishment or an item with its bind; a non-null task
	 * selects the accomplishment path.
	 */
	public Taxes.PriceData priceData;
	/**
	 * Defaults to true, so prices include tax unless the caller clears it; showsCost overrides it
	 * when set.
	 */
	public boolean isTaxIncluded = true;
	public boolean isSelected;
	public boolean isLocked;
	public boolean showsCost;

	public PriceListCell(Taxes.PriceData data) {
		super();
		priceData = data;
	}


	/*implementations*/

	@Override
	public int getLayoutId() {
		return R.layout.cell_price_list;
	}

	public static class PriceListCellView extends CellView<PriceListCell> {
		
		private TextView titleView;
		private TextView amountView;
		private TextView totalView;
		private TextView differenceView;
		private ImageView expandIcon;
		private View selectionMarker;

		public PriceListCellView(Cell cell, Context context, ViewGroup group) {
			super(cell, context, group);
		}
		
		@Override
		protected boolean hasTopDivider() {
			return false;
		}

		@Override
		protected void onCreateViews() {
			titleView = (TextView) findView(R.id.cell_price_list_title);
			amountView = (TextView) findView(R.id.cell_price_list_amount);
			totalView = (TextView) findView(R.id.cell_price_list_total);
			differenceView = (TextView) findView(R.id.cell_price_list_difference);
			expandIcon = (ImageView) findView(R.id.cell_price_list_expand);
			selectionMarker = findView(R.id.cell_price_list_selected);
		}

		/**
		 * All four text views are cleared first so a reused view never shows values from an
		 * earlier row.
		 */
		@Override
		protected void onCellBound() {
			
			String title;
			BigDecimal amount;
			BigDecimal quantity;
			
			titleView.setText("");
			amountView.setText("");
			totalView.setText("");
			differenceView.setText("");
			
			// Accomplishments keep this quantity of 1, so their product equals their unit amount.
			quantity = DecimalUtils.parse("1");
			
			//is this a accomplishment or a direct bind?
			if(cell.priceData.task != null){
				
				//accomplishment
				title = cell.priceData.task.getName();
				// Priority is cost, then price with tax, then unit price.
				if(cell.showsCost){
					amount = cell.priceData.accomplishment.getUnitCost();
				}else if(cell.isTaxIncluded){
					amount = cell.priceData.accomplishment.getPriceWithTax();
				}else{
					amount = cell.priceData.accomplishment.getUnitPrice();
				}
				
				
			}else{
				
				//bind/billable
				title = cell.priceData.item.getName();
				cell.priceData.bind.getUnitPrice();
				if(cell.showsCost){
					amount = cell.priceData.bind.getUnitCost();
				}else if(cell.isTaxIncluded){
					amount = cell.priceData.bind.getPriceWithTax();
				}else{
					amount = cell.priceData.bind.getUnitPrice();
				}
				// Only binds supply a real quantity.
				quantity = cell.priceData.bind.getQuantity();
				
			}
			
			titleView.setText(title);
			amountView.setText(amount.toString());
			totalView.setText(quantity.toString());
			
			// The product of unit amount and quantity, shown in differenceView, while totalView
			// shows the quantity. For example, 12.50 with quantity 3 gives 37.50.
			BigDecimal difference = DecimalUtils.multiplyToCents(amount, quantity);
			differenceView.setText(difference.toString());

			// The blue up chevron marks the selected, expanded row and the grey down chevron marks
			// the others.
			int arrowIcon = cell.isSelected
					? R.drawable.ic_chevron_up_blue
					: R.drawable.ic_chevron_down_grey;
			expandIcon.setImageResource(arrowIcon);
			expandIcon.setVisibility(cell.isLocked ? View.INVISIBLE : View.VISIBLE);
			selectionMarker.setVisibility(cell.isSelected ? View.VISIBLE : View.GONE);

			// Locked rows hide the chevron and get no expand intent; one left from an earlier bind
			// of this view is cleared, so they cannot be toggled.
			if (!cell.isLocked) {
				// The intent matches the data branch used above: the accomplishment for task rows,
				// the bind for item rows.
				if (cell.priceData.task != null) {
					attachIntent(new JobPricesFragment.AccomplishedExpandOrContract(cell.priceData.accomplishment));
				} else {
					attachIntent(new JobPricesFragment.BindExpandOrContract(cell.priceData.bind));
				}
			} else {
				setOnClickListener(null);
			}
		}
		
	}

}
