/*
 * Shows a linked asset as a name and a detail line, both copied directly from the cell's fields on
 * every binding. Both default to empty strings, so a field left unset shows as blank text.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class TaskLinkedAssetCell extends Cell {

	// Arguments
	/** Asset name of this cell */
	public String assetName = "";
	/**
	 * Shown in the detail view below the name.
	 */
	public String assetDetail = "";
	public String serialNumber;

	// MARK: Cell Overrides

	@Override
	protected BackState getBackState() {
		return BackState.CONTENT;
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_task_linked_asset;
	}

	// MARK: CellView

	public static class TaskLinkedAssetCellView extends CellView<TaskLinkedAssetCell> {

		private TextView nameView;
		private TextView detailView;

		public TaskLinkedAssetCellView (Cell c, Context context, ViewGroup container) {
			super(c, context, container);
		}

		@Override
		protected void onCreateViews() {
			nameView = findView(R.id.asset_name);
			detailView = findView(R.id.detail);
		}

		@Override
		protected void onCellBound() {
			// Both texts are set on every binding, so binding again replaces any earlier asset's
			// text.
			nameView.setText(cell.assetName);
			detailView.setText(cell.assetDetail);
		}
	}
}
