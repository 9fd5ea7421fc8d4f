/*
 * Renders a single-item marker bitmap with a text label. The constructor picks the selected or
 * plain layout, and renderLabel inflates it, sets the label when the layout has the text view, and
 * renders it.
 */
package com.ixsatra.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.ixsatra.app.R;

public class MapItemMarkerGenerator extends MapMarkerGenerator {
    private TextView labelView;

    public MapItemMarkerGenerator(Context context, boolean isSelected)  {
        super(context, (isSelected ? R.layout.map_single_marker_layout_selected :
                R.layout.map_single_marker_layout));
    }

    @Override
    protected void onViewInflated(View root) {
        labelView = root.findViewById(R.id.map_cluster_text);
    }

    public Bitmap renderLabel(String label) {
        inflateRoot();
        if (labelView != null)
            labelView.setText(label);
        return createBitmap();
    }
}
