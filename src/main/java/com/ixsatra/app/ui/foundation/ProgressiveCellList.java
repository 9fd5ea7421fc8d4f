/*
 * Materializes cells lazily from an iterator that is also Closeable. getCount returns the count
 * given at construction, and getCell pulls from the iterator only until the requested position,
 * caching each cell and giving it a group index by layout id. close drops the caches and closes
 * the iterator; after that getCell logs and returns null. The one-argument constructor leaves the
 * iterator null and the count at 0.
 */
package com.ixsatra.app.ui.foundation;

import android.util.Log;

import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.LogentriesUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProgressiveCellList implements Closeable
{
	private static final String TAG = ProgressiveCellList.class.getName();

	private Iterator<Cell> cellIterator;
	private Closeable iteratorCloseable;
	private int count;

	private List<Cell> cells = new ArrayList<>();

	private List<Integer> cellIds = new ArrayList<>();
	private final String parentName;


	public ProgressiveCellList(final String parentName) {this.parentName = parentName;}

	/**
	 * The count is taken on trust; if the iterator ends early, next throws and getCell returns
	 * null for that position.
	 */
	public <T extends Iterator<Cell> & Closeable> ProgressiveCellList(
			T cellIterator,
			int count,
			final String parentName
	) {
		this.cellIterator = cellIterator;
		this.iteratorCloseable = cellIterator;
		this.count = count;
		this.parentName = parentName;
	}

	/**
	 * Cells with the same layout id get the same index, numbered in order of first appearance:
	 * layouts A, B, A give 0, 1, 0.
	 */
	private void assignCellIndex(final Cell cell)
	{
		// Cells sharing an id share the same index.
		final Integer cellId = cell.getLayoutId();

		int groupings = cellIds.indexOf(cellId);

		if (groupings == -1) {
			cellIds.add(cellId);
			groupings = cellIds.size() - 1;
		}

		cell.setIndex(groupings);
	}

	public Cell getCell(final int position)
	{
		if (cells == null) {
			CrashReporting.log(Log.ERROR, TAG, "GeneratedCells is null!");
			return null;
		}

		final int currentSize = cells.size();

		// Pulls just enough cells: with 3 cached and position 5, amount is 3, pulling cells 3, 4
		// and 5 and returning the last. If a pull fails, cells already pulled stay cached, so a
		// later call continues from there.
		if (position >= currentSize) {
			Cell cell = null;
			// Pull cells from the iterator until the requested position is reached.
			for (int i = 0, amount = position - currentSize + 1; i < amount; i++) {
				try {
					cell = cellIterator.next();
				} catch (Exception e) {
					CrashReporting.recordKey("CELL_LIST_PARENT_NAME", parentName);

					CrashReporting.recordException(e);

					StringBuilder builder = new StringBuilder();

					builder.append("Exception: ")
							.append(e.toString())
							.append(" Parent: ")
							.append(parentName)
							.append(" Generated cells count: ")
							.append(currentSize)
							.append(" Position: ")
							.append(position);

					// Only the top three frames are appended, and only when at least three exist.
					if (e.getStackTrace().length >= 3) {
						builder.append(" Stack Trace: ")
								.append(e.getStackTrace()[0])
								.append(" | ")
								.append(e.getStackTrace()[1])
								.append(" | ")
								.append(e.getStackTrace()[2]);
					}

					LogentriesUtils.logMessageWithData("Exception", builder.toString());

					return null;
				}
				assignCellIndex(cell);
				cells.add(cell);
			}

			return cell;
		} else {
			return cells.get(position);
		}
	}

	@Override
	public void close() throws IOException
	{
		// Attempt to clear references to cells
		cells = null;
		// The iterator reference is cleared only after a successful close, so a second close call
		// skips it; if close throws, cellIds stays set.
		cellIterator = null;

		if (iteratorCloseable != null) {
			iteratorCloseable.close();
			iteratorCloseable = null;
		}

		cellIds = null;
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Closes on garbage collection any list that was never closed; a list already closed only
		// has its fields set to null again.
		close();

		super.finalize();
	}

	public int getCount()
	{
		return count;
	}
}
