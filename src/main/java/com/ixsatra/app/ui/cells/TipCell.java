/*
 * Non-clickable row that shows one tip text, given to the constructor or set on the public field,
 * and copies it into the txtTip view on each bind.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class TipCell extends Cell {

	/**
	 * Starts empty, so a cell built with the no-argument constructor binds to a blank message
	 * rather than null.
	 */
	public String text = "";
	
	public TipCell() {
		super();
	}
	
	public TipCell(String tip) {
		text = tip;
	}
	
    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

	@Override
	public int getLayoutId() {
		return R.layout.cell_tip;
	}

    public static class TipCellView extends Cell.CellView<TipCell> {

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
