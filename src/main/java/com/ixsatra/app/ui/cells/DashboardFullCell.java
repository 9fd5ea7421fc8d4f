/*
 * A dashboard summary row. It shows the total job count, per-state counts as zero-padded text, a
 * pie chart of those counts, and four tappable state areas that emit a filter intent.
 * onCreateViews sizes the chart from the activity's display density and allocates one bitmap that
 * every later bind redraws. onCellBound writes the counts, highlights the area that matches the
 * cell's state code and attaches StateFilterSelected intents. It then calls drawPieChart, which
 * renders an offscreen PieChartView into that bitmap. slotStats must be set before binding, since
 * every bind reads it.
 */
package com.ixsatra.app.ui.cells;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.TimeSlotDbStore;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.widgets.PieChartView;
import com.ixsatra.app.widgets.PieDetailsItem;

import java.util.ArrayList;
import java.util.List;

public class DashboardFullCell extends Cell {

    /**
     * Must be non-null at bind time, because the counts and the chart read its state fields
     * directly.
     */
    public TimeSlotDbStore.SlotStats slotStats;

    /**
     * The selected filter code: 3 highlights scheduled, 2 paused, 1 active and 4 completed. Any
     * other value highlights no area.
     */
    public int state;

    public int total;

    /**
     * Used only to read display metrics; when it is null the chart stays at 140 by 5 raw pixels.
     */
    public Activity activity;

    @Override
    public int getLayoutId() {
        return R.layout.cell_dashboard_full;
    }

    @Override
    protected BackState getBackState() {
        return BackState.NONE;
    }

    public enum StateFilter {
        NONE,
        SCHEDULED,
        PAUSED,
        ACTIVE,
        COMPLETED
    }

    public static class DashboardFullCellView extends CellView<DashboardFullCell> {

        private TextView totalText;
        private TextView scheduledText;
        private TextView pausedText;
        private TextView activeText;
        private TextView completedText;

        private View scheduledBackground;
        private View pausedBackground;
        private View activeBackground;
        private View completedBackground;

        /**
         * These defaults are replaced in onCreateViews. At density 2.0 they become 280 and 10
         * pixels, and at 1.5 they become 210 and 7, because the cast truncates 7.5.
         */
        private int chartSize = 140;
        private int chartPadding = 5;

        private Bitmap chartBitmap;
        private ImageView chartImage;


        public DashboardFullCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {

            // Without an activity the chart keeps its unscaled pixel size
            if(cell == null || cell.activity == null)
            {
                chartSize = 140;
                chartPadding = 5;
            }
            else
            {
                DisplayMetrics metrics = new DisplayMetrics();
                Display display = cell.activity.getWindowManager().getDefaultDisplay();
                display.getMetrics(metrics);

                final float scaleDisplay = metrics.density;
                chartSize = (int)(140 * scaleDisplay);
                chartPadding = (int)(5 * scaleDisplay);
            }

            // The bitmap is allocated once per view and reused by every drawPieChart call.
            // ARGB_8888 keeps an alpha channel for the transparent chart background.
            chartBitmap = Bitmap.createBitmap(chartSize,chartSize, Bitmap.Config.ARGB_8888);

            totalText = (TextView) findView(R.id.txtJobTotal);
            scheduledText = (TextView) findView(R.id.txtJobScheduled);
            scheduledBackground = findView(R.id.viewBackgroundScheduled);

            pausedText = (TextView) findView(R.id.txtJobActivePaused);
            pausedBackground = findView(R.id.viewBackgroundPaused);

            activeText = (TextView) findView(R.id.txtJobActiveOngoing);
            activeBackground = findView(R.id.viewBackgroundActive);

            completedText = (TextView) findView(R.id.txtJobCompleted);
            completedBackground = findView(R.id.viewBackgroundCompleted);
            chartImage = (ImageView) findView(R.id.imgChart);

        }

        @Override
        protected void onCellBound() {
            // "%02d" pads to at least two digits, so 7 shows as "07" and 123 stays "123".
            totalText.setText(String.format("%02d", cell.total));
            // The text mapping is state1 for scheduled, state2 for paused, state3 for active and
            // state4 for completed.
            scheduledText.setText(String.format("%02d", cell.slotStats.state1));
            pausedText.setText(String.format("%02d", cell.slotStats.state2));
            activeText.setText(String.format("%02d", cell.slotStats.state3));
            completedText.setText(String.format("%02d", cell.slotStats.state4));

            // Resource id 0 removes the background, so only the area matching the state code keeps
            // its highlight drawable.
            scheduledBackground.setBackgroundResource(this.cell.state == 3 ? R.drawable.stat_bkg_selected : 0);
            pausedBackground.setBackgroundResource(this.cell.state == 2 ? R.drawable.stat_bkg_selected_i : 0);
            activeBackground.setBackgroundResource(this.cell.state == 1 ? R.drawable.stat_bkg_selected_ii : 0);
            completedBackground.setBackgroundResource(this.cell.state == 4 ? R.drawable.stat_bkg_selected_iii : 0);


            // Each area's intent carries the same code that its highlight test above checks, so
            // tapping an area asks for that area's highlight on the next bind.
            attachIntentTo(scheduledBackground, new StateFilterSelected(3));
            attachIntentTo(pausedBackground, new StateFilterSelected(2));
            attachIntentTo(activeBackground, new StateFilterSelected(1));
            attachIntentTo(completedBackground, new StateFilterSelected(4));

            drawPieChart();
        }

        /**
         * Builds a PieChartView that is never added to a layout and draws it by hand into
         * chartBitmap. Slices are added only for positive counts, in the order state2, state1,
         * state3, state4, each with a fixed color. For example, counts 0, 5, 0, 2 give two slices:
         * white for 5 and green for 2. When all counts are zero the list is empty.
         */
        public void drawPieChart() {
            PieChartView pieChart = new PieChartView(getContext());

            // The layout params match the bitmap size, so the chart's own layout and the canvas
            // agree on dimensions.
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(chartSize, chartSize);

            pieChart.setLayoutParams(rl);
            pieChart.setLayout(chartSize, chartSize, chartPadding, chartPadding, chartPadding, chartPadding);
            pieChart.setSkinParams(Color.TRANSPARENT);

            List<PieDetailsItem> list = new ArrayList<>(4);

            if(cell.slotStats.state2 > 0) {
                PieDetailsItem item = new PieDetailsItem();
                item.value = cell.slotStats.state2;
                item.color = getContext().getColor(R.color.white);
                list.add(item);
            }

            if(cell.slotStats.state1 > 0) {
                PieDetailsItem item = new PieDetailsItem();
                item.value = cell.slotStats.state1;
                item.color = getContext().getColor(R.color.yellow_f5c242);
                list.add(item);
            }

            if(cell.slotStats.state3 > 0) {
                PieDetailsItem item = new PieDetailsItem();
                item.value = cell.slotStats.state3;
                item.color = getContext().getColor(R.color.orange_f28630);
                list.add(item);
            }

            if(cell.slotStats.state4 > 0) {
                PieDetailsItem item = new PieDetailsItem();
                item.value = cell.slotStats.state4;
                item.color = getContext().getColor(R.color.mediumseagreen_3cb371);
                list.add(item);
            }

            // The chart total comes from slotStats.total(), not from cell.total, which feeds
            // the total text.
            pieChart.setData(list, cell.slotStats.total());
            // The view is never attached or laid out, so calling draw on a canvas over the bitmap
            // is what produces the pixels.
            pieChart.invalidate();
            pieChart.draw(new Canvas(chartBitmap));

            chartImage.setImageBitmap(chartBitmap);
        }
    }

    /**
     * A FAINTENT that carries the chosen state code under the key "state_filter". With the no-arg
     * constructor the extra is absent, and getStateFilter returns -1.
     */
    public static class StateFilterSelected extends FAINTENT {

        public StateFilterSelected() {
        }

        public StateFilterSelected(int state) {
            this.putExtra("state_filter", state);
        }

        public int getStateFilter() {
            return this.getIntExtra("state_filter", -1);
        }
    }
}
