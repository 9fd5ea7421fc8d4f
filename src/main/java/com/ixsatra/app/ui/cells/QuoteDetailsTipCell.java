package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.ui.foundation.cell.Cell;

/**
 * Cell that displays a tip text depending on the quote state of its job.
 */
public class QuoteDetailsTipCell extends Cell {

	// Arguments
	/** Job entity of this details cell */
	public Job job;
	
	// MARK: Cell Overrides
	
	@Override
	protected BackState getBackState() {
		return BackState.TIP;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.cell_quote_details_tip;
	}
	
	// MARK: CellView
	
	public static class QuoteDetailsTipCellView extends CellView<QuoteDetailsTipCell> {
		
		private TextView messageView;
		
		public QuoteDetailsTipCellView(Cell c, Context context, ViewGroup container) {
			super(c, context, container);
		}
		
		@Override
		protected void onCreateViews() {
			messageView = findView(R.id.message);
		}
		
		@Override
		protected void onCellBound() {
			// Only quote states 0, 1 and 2 set a tip. Any other state leaves the message view with
			// the text it already held, which may be from an earlier binding.
			switch (cell.job.getQuoteState()) {
			case 0:
				messageView.setText(R.string.tip_pending);
				break;
			case 1:
				messageView.setText(R.string.tip_pricing);
				break;
			case 2:
				messageView.setText(R.string.tip_rejected);
				break;
			}
		}
		
	}

}
