/*
 * Describes a list row with a title, an optional subtitle, a detail column and a selection marker,
 * and binds these public fields onto a layout through a nested view holder. The `selected` flag
 * sets both the row's background state and whether the icon shows. onCreateViews looks up the four
 * views that onCellBound later fills, so binding depends on those lookups having run first.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.StringUtils;

public class TwoColumnCell extends Cell {

    public String title;
    public String subtitle;
    public String detail;
    public boolean selected;
    public View.OnClickListener clickListener;

    @Override
    protected BackState getBackState() {
        // Selected rows report SELECTED; every other row stays CLICKABLE.
        if (selected) {
            return BackState.SELECTED;
        } else {
            return BackState.CLICKABLE;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_two_column;
    }

    public static class TwoColumnCellView extends CellView<TwoColumnCell> {

        private TextView subtitleView;
        private TextView detailView;
        private TextView titleView;
        private ImageView iconView;

        public TwoColumnCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        public void onCellBound() {
            titleView.setText(cell.title);

            // Both branches set visibility, so rebinding a view with different data never keeps a
            // state left by an earlier bind; GONE also removes the subtitle from the layout space.
            if (StringUtils.isBlank(cell.subtitle)) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(cell.subtitle);
            }

            // A blank detail shows the empty string resource in the smaller text style, rather
            // than keeping text from an earlier bind.
            if(StringUtils.isBlank(cell.detail)) {
                detailView.setText(R.string.empty);
                detailView.setTextAppearance(getContext(), R.style.TextAppearance_Main_Small);
            } else {
                detailView.setText(cell.detail);
                detailView.setTextAppearance(getContext(), R.style.TextAppearance_Main);
            }

            setViewVisibility(iconView, cell.selected ? View.VISIBLE : View.GONE);

            setOnClickListener(cell.clickListener);
        }

        @Override
        protected void onCreateViews() {
            titleView = (TextView) findView(R.id.tvName);
            subtitleView = (TextView) findView(R.id.tvAddress);
            detailView = (TextView) findView(R.id.tvInfo);
            iconView = (ImageView) findView(R.id.ivIcon);
        }
    }
}
