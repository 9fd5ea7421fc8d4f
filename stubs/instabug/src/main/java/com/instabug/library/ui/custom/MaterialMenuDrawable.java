package com.instabug.library.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Stand-in for the bug-reporting SDK's core: a menu icon drawn as lines (burger, back arrow or X). */
public class MaterialMenuDrawable extends Drawable {
    public enum Stroke {
        EXTRA_THIN(1), THIN(2), REGULAR(3);

        final int width;

        Stroke(int width) {
            this.width = width;
        }
    }

    public enum IconState {
        BURGER, ARROW, X
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private IconState state = IconState.BURGER;
    private boolean rtl;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        float density = context.getResources().getDisplayMetrics().density;
        size = Math.round(24 * density);
        paint.setColor(color);
        paint.setStrokeWidth(stroke.width * density);
        setBounds(0, 0, size, size);
    }

    public void setIconState(IconState state) {
        this.state = state;
        invalidateSelf();
    }

    public void setRTLEnabled(boolean rtl) {
        this.rtl = rtl;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float l = b.left + b.width() * 0.2f, r = b.right - b.width() * 0.2f, t = b.top + b.height() * 0.3f,
                m = b.exactCenterY(), bt = b.bottom - b.height() * 0.3f;
        if (state == IconState.X) {
            canvas.drawLine(l, t, r, bt, paint);
            canvas.drawLine(l, bt, r, t, paint);
        } else if (state == IconState.ARROW) {
            float tip = rtl ? r : l, tail = rtl ? l : r, head = rtl ? r - (r - l) / 2 : l + (r - l) / 2;
            canvas.drawLine(tip, m, tail, m, paint);
            canvas.drawLine(tip, m, head, t, paint);
            canvas.drawLine(tip, m, head, bt, paint);
        } else {
            canvas.drawLine(l, t, r, t, paint);
            canvas.drawLine(l, m, r, m, paint);
            canvas.drawLine(l, bt, r, bt, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
