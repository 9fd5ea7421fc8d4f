/*
 * Base for marker bitmap generators. A subclass passes a layout resource, which is inflated on
 * first use and handed to onViewInflated so the subclass can find its views. createBitmap measures
 * the view tree and draws it into a bitmap, or draws a default pin when there is no context.
 * applyBackground sets a background and padding on the same inflated root, which the next
 * createBitmap picks up.
 */
package com.ixsatra.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;

public abstract class MapMarkerGenerator {
    private final Context context;
    private int layoutResId;
    /**
     * The default anchor, as fractions of the bitmap, is horizontally centered at the bottom edge.
     */
    private float anchorX = 0.5f;
    private float anchorY = 1.0f;

    private ViewGroup rootView;

    public MapMarkerGenerator(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
    }

    private ViewGroup getRootView() {
        inflateRoot();
        return rootView;
    }

    protected void inflateRoot() {
        // Inflates once per generator; later calls reuse the same views, so text set earlier stays
        // until it is overwritten. Without a context the root stays null.
        if (this.rootView == null && this.context != null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            // No parent is given, so the layout's own root is returned, unattached.
            ViewGroup root = (ViewGroup)inflater.inflate(layoutResId, null);
            this.rootView = root;
            onViewInflated(root);
        }
    }

    protected abstract void onViewInflated(View root);

    public float getAnchorX() {
        return anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }

    protected Context getContext() {
        return context;
    }

    public Bitmap createBitmap() {
        ViewGroup root = getRootView();

        // Check if root view exists and render it, otherwise render default marker
        if (root == null) {
            Context appContext = FAApplication.getAppContext();
            Drawable marker = appContext.getDrawable(R.drawable.map_pin);
            Bitmap bitmap;
            Canvas canvas;
            // Uses the pin drawable at its intrinsic size. If it cannot be loaded, draws a 48 by
            // 48 grey disc with a white disc inset by 10.
            if (marker != null) {
                bitmap = Bitmap.createBitmap(marker.getIntrinsicWidth(), marker.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                marker.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                marker.draw(canvas);
            } else {
                bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);

                Paint paint = new Paint();
                paint.setColor(appContext.getColor(R.color.fa_grey_light));
                canvas.drawOval(0, 0, 48, 48, paint);

                paint.setColor(appContext.getColor(R.color.fa_white));
                canvas.drawOval(10, 10, 38, 38, paint);
            }
            return bitmap;
        }

        // UNSPECIFIED lets the view tree take its natural size, and the bitmap is made exactly
        // that size.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        root.measure(measureSpec, measureSpec);

        int measuredWidth = root.getMeasuredWidth();
        int measuredHeight = root.getMeasuredHeight();

        root.layout(0, 0, measuredWidth, measuredHeight);
        Bitmap r = Bitmap.createBitmap(measuredWidth, measuredHeight,
                Bitmap.Config.ARGB_8888);
        r.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(r);
        root.draw(canvas);
        return r;
    }

    public void applyBackground(Drawable background) {
        ViewGroup root = getRootView();

        if (root == null) {
            return;
        }

        root.setBackgroundDrawable(background);

        if (background != null) {
            Rect padding = new Rect();
            // The background's own padding becomes the root's padding, so the content sits inside
            // it; a null background clears the padding.
            background.getPadding(padding);
            getRootView().setPadding(padding.left, padding.top, padding.right, padding.bottom);
        } else {
            getRootView().setPadding(0, 0, 0, 0);
        }
    }
}
