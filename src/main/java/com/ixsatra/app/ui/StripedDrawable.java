/*
 * Paints grey diagonal stripes clipped to a rounded rectangle. Whenever the bounds change, one
 * bitmap with the stripe pattern is rendered to cover the area. draw then tiles that bitmap
 * through a BitmapShader on stripePaint. The pattern height only ever grows, because bottomExtent
 * keeps the largest bottom seen so far. setAlpha and setColorFilter have empty bodies, and the
 * drawable reports itself as translucent.
 */
package com.ixsatra.app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;

import kotlin.jvm.internal.Intrinsics;

public final class StripedDrawable extends Drawable {
    private final float stripeWidth;
    private final float stripeGap;
    private final Paint stripePaint;
    private final Paint backgroundPaint;
    private Rect bounds;
    private Bitmap patternBitmap;
    /**
     * The largest bounds.bottom seen so far. It never shrinks, so the pattern bitmap is as tall as
     * the tallest bounds given.
     */
    private int bottomExtent;

    public StripedDrawable() {
        bounds = new Rect();
        stripeWidth = 30f;
        stripeGap = 15f;
        stripePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stripePaint.setStyle(Paint.Style.FILL);
        stripePaint.setColor(FAApplication.getAppContext().getColor(R.color.grey));
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.TRANSPARENT);
    }

    private void buildPattern() {
        final Rect localBounds = bounds;
        // Bitmap.createBitmap throws IllegalArgumentException when the width or height is zero.
        patternBitmap = Bitmap.createBitmap(localBounds.width(), localBounds.height(), Bitmap.Config.ARGB_8888);
        if (patternBitmap != null) {
            final Bitmap bitmap = patternBitmap;
            Intrinsics.checkNotNull(bitmap);
            final Canvas patternCanvas = new Canvas(bitmap);
            // draw leaves a shader on this same paint, so the shader is cleared first to paint the
            // pattern in flat grey.
            stripePaint.setShader(null);
            final Path trianglePath = new Path();
            final float totalStripeSize = this.stripeWidth + this.stripeGap;
            // Each band runs along x+y = constant, so reaching the corner at (width, height) needs
            // offsets past the width. For example, a width of 450 with a 45 px period gives 10 +
            // 10 = 20. The loop then draws 21 bands, at offsets 0 through 900.
            int totalStripes = 10 + (int) (localBounds.width() / totalStripeSize);
            if (totalStripes >= 0) {
                int index = 0;
                float offset = 0f;
                while (true) {
                    trianglePath.reset();
                    // The path is the band between the lines x+y=offset and x+y=offset+30, clipped
                    // by the bitmap edges. The bands are 30 px wide with 15 px gaps, measured
                    // along each axis.
                    trianglePath.moveTo(offset, 0.0f);
                    trianglePath.lineTo(stripeWidth + offset, 0.0f);
                    trianglePath.lineTo(0.0f, stripeWidth + offset);
                    trianglePath.lineTo(0.0f, offset);
                    trianglePath.lineTo(offset, 0.0f);
                    patternCanvas.drawPath(trianglePath, stripePaint);
                    offset += totalStripeSize;
                    if (index == totalStripes) {
                        break;
                    }
                    ++index;
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        if (this.patternBitmap != null) {
            // The shader tiles the pattern from the canvas origin with REPEAT, while getBounds()
            // only sets the rounded area that gets filled, with a corner radius of 15.
            final RectF rectF = new RectF(getBounds());
            final Shader.TileMode repeat = Shader.TileMode.REPEAT;
            final BitmapShader shader = new BitmapShader(this.patternBitmap, repeat, repeat);
            stripePaint.setShader(shader);
            canvas.drawRoundRect(rectF, 15f, 15f, stripePaint);
        }
    }

    @Override
    protected void onBoundsChange(Rect boundsRect) {
        Intrinsics.checkNotNullParameter(boundsRect, "bounds");
        super.onBoundsChange(boundsRect);
        // The stored rect is always (0, 0, right, bottomExtent). So bounds with a nonzero left or
        // top never equal it, and they rebuild the pattern on every change.
        if (!this.bounds.equals(boundsRect)) {
            bottomExtent = Math.max(bottomExtent, boundsRect.bottom);
            this.bounds.set(0, 0, boundsRect.right, bottomExtent);
            buildPattern();
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
