/*
 * Builds cluster marker bitmaps for a map. create turns three conditions into a MarkerStyle, whose
 * layout is handed to MapMarkerGenerator. renderBitmap then inflates that layout, fills in the
 * count or job label according to the style, and renders it through createBitmap. The text views
 * are looked up in onViewInflated, which inflateRoot calls on the first inflation.
 */
package com.ixsatra.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.StringUtils;

public class MapClusterMarkerGenerator extends MapMarkerGenerator {
    private MarkerStyle style;
    private TextView countText;
    private TextView subtitleText;
    private String jobLabel;

    // Marker style types
    // 1. Dispersed cluster     : there are some jobs with non-equal latlng inside the cluster
    // 2. Same latlng cluster   : all jobs in the cluster has the same latlng
    // 3. Selected              : same as above, but the cluster is selected
    // 4. Selected with one job : there is only one selected job in the cluster
    private enum MarkerStyle {
        DISPERSED(false, false, false, R.layout.map_cluster_marker_layout),
        DISPERSED_SELECTED(false, true, false, R.layout.map_cluster_marker_layout_selected),
        DISPERSED_SELECTED_WITH_JOB(false, true, true, R.layout.map_cluster_marker_selected_with_job),
        SAME_LATLNG(true, false, false, R.layout.map_cluster_marker_layout_same_latlng),
        SAME_LATLNG_SELECTED(true, true, false, R.layout.map_cluster_marker_layout_same_latlng_selected),
        SAME_LATLNG_SELECTED_WITH_JOB(true, true, true, R.layout.map_cluster_marker_selected_with_job);

        private final int code;
        private final int layoutResId;

        MarkerStyle(boolean sameLatLng, boolean isSelected, boolean hasSelectedJob, int layoutResId) {
            // Each constant stores its flags as a bit code, so forFlags can match on a single int.
            code = flagsToCode(sameLatLng, isSelected, hasSelectedJob);
            this.layoutResId = layoutResId;
        }

        public static MarkerStyle forFlags(boolean sameLatLng, boolean isSelected, boolean hasSelectedJob) {
            int code = flagsToCode(sameLatLng, isSelected, hasSelectedJob);

            // Scans the six styles in turn and returns null when no constant has the code, as for
            // a job label without selection (code 4 or 5).
            for (MarkerStyle style : MarkerStyle.values())
                if (style.code == code)
                    return style;
            return null;
        }

        public int getLayoutResId() {
            return layoutResId;
        }

        private static int flagsToCode(boolean sameLatLng, boolean isSelected, boolean hasSelectedJob) {
            // Adds 1 for the same position, 2 for selected and 4 for a selected job. For example,
            // the same position, selected, with a job gives 1+2+4 = 7, which is
            // SAME_LATLNG_SELECTED_WITH_JOB.
            return (sameLatLng ? 1 : 0)+(isSelected ? 2 : 0)+(hasSelectedJob ? 4 : 0);
        }
    }

    private MapClusterMarkerGenerator(Context context, MarkerStyle style, String jobLabel) {
        super(context, style.getLayoutResId());
        this.style = style;
        this.jobLabel = jobLabel;
    }

    public static MapClusterMarkerGenerator create(Context context, boolean sameLatLng,
                                                   boolean isSelected, String jobAndInvoice) {
        // A non-blank job label marks a single selected job, and the same string becomes the
        // marker's main text.
        boolean hasSelectedJob = !StringUtils.isBlank(jobAndInvoice);

        MarkerStyle style = MarkerStyle.forFlags(sameLatLng, isSelected, hasSelectedJob);
        return new MapClusterMarkerGenerator(context, style, jobAndInvoice);
    }

    @Override
    protected void onViewInflated(View root) {
        countText = root.findViewById(R.id.map_cluster_text);
        subtitleText = root.findViewById(R.id.map_cluster_subtitle);
    }

    public Bitmap renderBitmap(int count, int moreResId) {
        // Inflates on the first call, so countText and subtitleText are looked up before the
        // switch writes to them.
        inflateRoot();

        try {
            switch (style) {
                // Dispersed or same latlng
                case DISPERSED:
                case SAME_LATLNG:
                    countText.setText(Integer.toString(count));
                    break;

                // Dispersed or same latlng, selected
                case DISPERSED_SELECTED:
                case SAME_LATLNG_SELECTED:
                    // Selected styles show the count formatted by moreResId. The subtitle, where
                    // the layout has one, repeats that text with a leading plus.
                    countText.setText(getContext().getString(moreResId, count));
                    if (subtitleText != null)
                        subtitleText.setText("+"+getContext().getString(moreResId, count));
                    break;

                // Dispersed or same latlng, has single selected job
                case DISPERSED_SELECTED_WITH_JOB:
                case SAME_LATLNG_SELECTED_WITH_JOB:
                    countText.setText(jobLabel);
                    if (subtitleText != null)
                        subtitleText.setText("+"+getContext().getString(moreResId, count-1));
                    break;
            }
        } catch (Exception e) {
            // Errors while filling the text are recorded but do not stop rendering; the bitmap is
            // built from whatever the views hold.
            CrashReporting.recordException(e);
        }
        return createBitmap();
    }
}
