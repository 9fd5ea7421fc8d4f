/*
 * Abstract list fragment that shows its cells in a pinch-capable ListView through a
 * CellsListAdapter. onLayoutReady finds the list, turns on the huge cursor for every subclass
 * except the two task fragments, routes pinch scaling to onOverscroll, and installs the adapter.
 * onCellsReady later hands the cell list to that adapter. Scrolls are delayed 200 ms on the main
 * thread, both on resume and when cells are generated.
 */
package com.ixsatra.app.ui.foundation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.hugeCursor.SQLiteQueryBuilderFactory;
import com.ixsatra.app.ui.TaskFragment;
import com.ixsatra.app.ui.TasksFragment;
import com.ixsatra.app.ui.foundation.cell.CellsListAdapter;
import com.ixsatra.app.widgets.PinchListView;
import com.ixsatra.app.widgets.PinchViewBase;

public abstract class FAListFragment extends FAFragment {

    private ListView listView;
    private CellsListAdapter cellsAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_cell_list_with_toolbar;
    }

    @Override
    protected void onLayoutReady() {
        // The layout must hold a PinchListView with id cellsList, because the cast below fails for
        // a plain ListView.
        listView = (ListView) getView().findViewById(R.id.cellsList);

        if (!(this instanceof TasksFragment) && !(this instanceof TaskFragment)) {
            // The flag is set through a static call, and nothing in this class turns it off again.
            SQLiteQueryBuilderFactory.setUseHugeCursor(true);
        }

        listView.setVisibility(View.VISIBLE);

        ((PinchListView) listView).setOnScaleGestureListener(new PinchViewBase.OnScaleGestureListener() {
            @Override
            public boolean onScale(float focusX, float focusY, float scale) {
                // The focal point and scale are passed on unchanged, and onOverscroll's return
                // value reports whether the gesture was handled.
                return FAListFragment.this.onOverscroll(focusX, focusY, scale);
            }
        });

        // No dividers between the cells
        listView.setDividerHeight(0);

        // The adapter is keyed by the concrete subclass's simple name.
        this.cellsAdapter = new CellsListAdapter(getFaActivity(), this.getClass().getSimpleName());

        listView.setAdapter(cellsAdapter);
    }

    @Override
    public void onResumeHook() {
        // Each resume scrolls back to the top row.
        scrollToPosition(0);
    }

    @Override
    protected void onCellsReady(ProgressiveCellList cellList) {
        cellsAdapter.setCellList(cellList);
        cellsAdapter.notifyDataChanged();
    }

    protected void scrollToPosition(final int position) {
        // The delay gives the list time to lay out, so that getHeight has a real value when the
        // scroll runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reset the position, then scroll to the target and centre it
                listView.setSelection(30);
                listView.smoothScrollToPosition(position);
                // The row's top is placed at half the list height; for example, an 800 px list
                // puts the row's top at 400 px.
                listView.setSelectionFromTop(position, listView.getHeight()/2);
            }
        }, 200);
    }

    @Override
    public void onCellsGenerated(int featureIndex) {
        // Scrolls one row past the generated feature when that row exists. For example, index 4
        // with 10 rows scrolls to 5, and index 9 with 10 rows stays at 9.
        int targetPosition = featureIndex + 1;
        if (targetPosition < cellsAdapter.getCount()) {
            scrollToPosition(targetPosition);
        } else {
            scrollToPosition(featureIndex);
        }
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter means the list no longer holds the cell list after destruction.
        cellsAdapter = null;
        if (listView != null) {
            listView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        FAApplication.currentScreenName = this.getClass().getSimpleName();
    }

    @Override
    protected ProgressiveCellList createCellList() {
        // Returns the adapter's current list, so it works only after onLayoutReady has run and
        // before onDestroy clears the adapter.
        return cellsAdapter.getCellList();
    }
}
