/*
 * Shows the cells of a ProgressiveCellList as views stacked in a scroll view. When a list arrives
 * through onCellsReady, the old list is closed and every view is rebuilt; cellViews and
 * cellPositions are kept in step so a list position can be mapped to its view. scrollToPosition
 * centres a cell after a short delay and runs on each resume (position 0) and whenever cells are
 * generated. onStop closes the current list.
 */
package com.ixsatra.app.ui.foundation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.widgets.PinchLinearLayout;
import com.ixsatra.app.widgets.PinchViewBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class FANormalFragment extends FAFragment
{

	private LinearLayout cellContainer;
	private List<Cell.CellView<Cell>> cellViews;
	private List<Integer> cellPositions;
	private ProgressiveCellList cellList;

	/**
	 * Closes the list but keeps the reference, so the field is not null afterwards; close failures
	 * are only reported.
	 */
	private void releaseCellList()
	{
		if (cellList != null) {
			try {
				cellList.close();
			} catch (IOException e) {
				CrashReporting.recordException(e);
			}
		}
	}

	/**
	 * Needs onLayoutReady to have set cellContainer. Pulls every position up to getCount, skipping
	 * null cells, so cellPositions keeps the original index: with cell 1 null, views map to
	 * positions [0, 2].
	 */
	private void rebuildCells()
	{
		cellContainer.removeAllViews();
		cellViews = new ArrayList<>();
		cellPositions = new ArrayList<>();

		final int count = cellList.getCount();
		for (int i = 0; i < count; i++) {
			final Cell cell = cellList.getCell(i);
			if (cell == null) {
				continue;
			}

			cell.attach((FAActivity) getActivity(), this);

			final Cell.CellView<Cell> cellView = cell.createView(
					getActivity(),
					cellContainer
			);
			cellViews.add(cellView);
			cellPositions.add(i);
			cellContainer.addView(cellView);
		}
	}

	@Override
	protected void onLayoutReady()
	{
		// The container in this layout must be a PinchLinearLayout or the cast below throws; pinch
		// gestures are passed on to onOverscroll.
		final View mainView = getView();
		((ScrollView) mainView.findViewById(R.id.cell_scroll_view))
				.setVisibility(View.VISIBLE);
		cellContainer = (LinearLayout) mainView.findViewById(R.id.cell_container);

		((PinchLinearLayout) cellContainer).setOnScaleGestureListener(new PinchViewBase.OnScaleGestureListener() {
			@Override
			public boolean onScale(
					float focusX,
					float focusY,
					float scale
			)
			{
				return onOverscroll(focusX, focusY, scale);
			}
		});
	}

	@Override
	public void onResumeHook()
	{
		scrollToPosition(0);
	}

	/**
	 * Matches with equals and returns the first hit; returns null before any cells have been
	 * built.
	 */
	protected Cell.CellView findCellView(final Cell cell)
	{
		if (cell == null || cellViews == null) {
			return null;
		}

		for (Cell.CellView<Cell> cellView : cellViews) {
			if (cell.equals(cellView.getCell())) {
				return cellView;
			}
		}

		return null;
	}

	/**
	 * Position is a list position, mapped to a view index through cellPositions. The 200 ms delay
	 * lets the views be laid out so their heights are known. Example: a cell with top 1000 and
	 * height 300 in an 800 tall view scrolls to 1000 + 150 - 400 = 750; a 900 tall cell scrolls to
	 * 1000 - 400 = 600.
	 */
	protected void scrollToPosition(final int position)
	{
		// Scrolls on the main thread after a short delay.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run()
			{
				final View mainView = getView();
				if (mainView == null) {
					return;
				}
				final ScrollView scrollView = (ScrollView) mainView.findViewById(R.id.cell_scroll_view);

				if (cellPositions == null) {
					return;
				}
				final int index = cellPositions.indexOf(position);
				if (index < 0) {
					return;
				}
				View cell = cellViews.get(index);
				int cellHeight = cell.getHeight();
				int screenHeight = scrollView.getHeight();

				if (cellHeight < screenHeight) {
					// If the cell is shorter than the screen, position the cell in the middle of the screen.
					scrollView.smoothScrollTo(0, cell.getTop() + (cellHeight / 2) - (scrollView.getHeight() / 2));
				} else {
					// If the cell is larger, place its top in the middle of the screen.
					scrollView.smoothScrollTo(0, cell.getTop() - (scrollView.getHeight() / 2));
				}
			}
		}, 200);
	}

	@Override
	public void onCellsGenerated(final int lastPosition)
	{
		scrollToPosition(lastPosition);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Stores the concrete subclass name in a static field on the application class each time
		// the fragment resumes.
		FAApplication.currentScreenName = this.getClass().getSimpleName();
	}

	@Override
	public void onStop()
	{
		releaseCellList();
		super.onStop();
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.fragment_cell_scroll;
	}

	@Override
	protected ProgressiveCellList createCellList()
	{
		return cellList;
	}

	@Override
	protected void onCellsReady(ProgressiveCellList cellList)
	{
		releaseCellList();
		this.cellList = cellList;

		rebuildCells();
	}
}
