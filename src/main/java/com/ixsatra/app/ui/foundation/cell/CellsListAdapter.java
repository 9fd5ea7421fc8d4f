/*
 * Serves cells from a ProgressiveCellList to a list view, reusing a recycled CellView whenever its
 * current cell has the same layout id as the target cell. A dataVersion counter is bumped on every
 * data change. A reused view is rebound when it holds a different cell or when the target cell was
 * bound at an older version. Each cell's boundVersion records the version at which it was last
 * bound.
 */
package com.ixsatra.app.ui.foundation.cell;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.ixsatra.app.ui.foundation.ProgressiveCellList;
import com.ixsatra.app.utils.CrashReporting;

/**
 * Mediates between data and view
 * Serves a recycled CellView
 */
public class CellsListAdapter implements ListAdapter {
	
	private static final String TAG = CellsListAdapter.class.getName();

	private long dataVersion;
	private DataSetObservable observable;
	private ProgressiveCellList cellList;
	private Context context;
	
	public CellsListAdapter(Context context, String vmTag) {
		observable = new DataSetObservable();
		this.context = context;
		// Together with the increment in setCellList, dataVersion is 2 once construction finishes,
		// so it is always above a freshly reset boundVersion of 0.
		this.dataVersion++;
		setCellList(new ProgressiveCellList(vmTag));
	}
	
	public ProgressiveCellList getCellList() {
		return cellList;
	}
	
	@Override
	public Cell getItem(int position) {
		return cellList.getCell(position);
	}
	
	/**
	 * Bumping the version makes every visible cell rebind on its next getView, even when the same
	 * view still holds it.
	 */
	public void notifyDataChanged() {
		dataVersion++;
		observable.notifyChanged();
	}

	public void setCellList(ProgressiveCellList cellList) {
		dataVersion++;
		this.cellList = cellList;
	}

	@Override
	protected void finalize() throws Throwable {
		cellList = null;
		super.finalize();
	}

	@Override
	public int getCount() {
		return cellList.getCount();
	}

	@Override
	public int getItemViewType(int position) {
		// The cell's index is used as its view type; with getViewTypeCount returning 128, indexes
		// are expected to stay within 0..127.
		int viewType = 0;
		Cell cell = cellList.getCell(position);
		if (cell != null) {
			viewType = cell.getIndex();
		}
		return viewType;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cell.CellView<Cell> cellView = null;
		
		/**
		 * Get data from list
		 */
		Cell targetCell = cellList.getCell(position);
		if (targetCell == null) {
			CrashReporting.log(Log.ERROR, TAG, "Cells list returned a null cell!");
			return new View(context);
		}
		
		/**
		 * Try to reuse from convert view, otherwise inflate
		 */
		if (convertView != null && Cell.CellView.class.isAssignableFrom(convertView.getClass())) {
			cellView = (Cell.CellView<Cell>)convertView;
		}
		
		// A layout mismatch forces a new view, because binding assumes the content view inflated
		// from the cell's own layout.
		boolean mustInflate = (cellView == null || targetCell.getLayoutId() != cellView.cell.getLayoutId());
 		if (mustInflate) {
			cellView = targetCell.createView(context, parent);
			targetCell.boundVersion = dataVersion;
		} else if (cellView.cell != targetCell || dataVersion > targetCell.boundVersion) {
			/* Rebind logic */
			targetCell.boundVersion = dataVersion;
			cellView.releaseWatchers();
			cellView.bind(targetCell);
		}
		
		return cellView;
	}

	@Override
	public boolean isEmpty() {
		return cellList.getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 128;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
}
