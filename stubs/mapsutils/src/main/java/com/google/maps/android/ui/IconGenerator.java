/*
 * Draws the text or content view into a bitmap of its measured size, at least 1×1; unlike
 * android-maps-utils, it starts with no bubble background or style and never rotates the icon.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for android-maps-utils' icon generator: draws a text (or a content view) on a
 * background into a bitmap for a marker.
 */
public class IconGenerator {
    private final Context context;
    private final FrameLayout container;
    private TextView textView;
    private View contentView;

    public IconGenerator(Context context) {
        this.context = context;
        container = new FrameLayout(context);
        textView = new TextView(context);
        contentView = textView;
        container.addView(textView);
    }

    public Bitmap makeIcon(CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
        return makeIcon();
    }

    public Bitmap makeIcon() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(unspecified, unspecified);
        int width = Math.max(1, container.getMeasuredWidth());
        int height = Math.max(1, container.getMeasuredHeight());
        container.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void setContentView(View view) {
        container.removeAllViews();
        container.addView(view);
        contentView = view;
        textView = view instanceof TextView ? (TextView) view : null;
    }

    public void setBackground(Drawable background) {
        container.setBackground(background);
    }

    public void setTextAppearance(int resid) {
        setTextAppearance(context, resid);
    }

    public void setTextAppearance(Context context, int resid) {
        if (textView != null) {
            textView.setTextAppearance(resid);
        }
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        contentView.setPadding(left, top, right, bottom);
    }
}
