/*
 * Shows the same tip row as TipCell but with the cell_tip_heavy layout; the text comes from the
 * constructor or the public field and is set on txtTip on each bind.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class TipHeavyCell extends Cell {

	public String text = "";
	
	public TipHeavyCell() {
		super();
	}
	
	public TipHeavyCell(String tip) {
		text = tip;
	}
	
    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

	@Override
	public int getLayoutId() {
		return R.layout.cell_tip_heavy;
	}

    /**
     * Named TipCellView like the view in TipCell, but nested in TipHeavyCell, so the two are
     * separate classes.
     */
    public static class TipCellView extends Cell.CellView<TipHeavyCell> {

        private TextView messageView;

        public TipCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            messageView=findView(R.id.txtTip);
        }

        @Override
        protected void onCellBound() {
            messageView.setText("");
            messageView.setText(cell.text);
        }
    }
}
