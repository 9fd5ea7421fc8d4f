/*
 * Keeps a signature as an off-screen bitmap that finger strokes are drawn into. A stroke builds up
 * in the path while the finger moves and is only drawn into the bitmap when the finger lifts.
 * onDraw paints the bitmap and then the unfinished path over it. A bitmap given before the view
 * has a size waits in pending until onSizeChanged can scale it in.
 */
package com.ixsatra.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signature pad of SignatureCaptureFragment (R.id.signature_view): finger strokes are drawn
 * onto a bitmap of the view's size, which can be preset (setBitmap), wiped (clear) and read back
 * (getBitmap). Written from its caller.
 */
public class SignatureView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    private Bitmap pending;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // On a resize the current drawing, or the preset waiting since before layout, is carried
        // over and stretched onto the new bitmap.
        Bitmap old = bitmap != null ? bitmap : pending;
        // Math.max keeps a zero-size view from failing createBitmap, so a 0 by 0 view gets a 1 by
        // 1 pad.
        bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        clear(old);
    }

    /** Wipes the pad, then draws the given bitmap (if any) scaled to it. */
    public void clear(Bitmap background) {
        path.reset();
        // No canvas means no size yet, so the bitmap is kept for onSizeChanged to draw.
        if (canvas == null) {
            pending = background;
            return;
        }
        canvas.drawColor(Color.WHITE);
        if (background != null) {
            canvas.drawBitmap(Bitmap.createScaledBitmap(background, bitmap.getWidth(), bitmap.getHeight(), true), 0, 0, null);
        }
        invalidate();
    }

    public void setBitmap(Bitmap signature) {
        clear(signature);
    }

    public Bitmap getBitmap() {
        if (bitmap == null) {
            // Read before layout, the pad is built at the current size, drawing any pending
            // preset.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                if (canvas != null) {
                    canvas.drawPath(path, paint);
                }
                path.reset();
                break;
            default:
                // Other actions are not consumed and leave the path as it is.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (bitmap != null) {
            c.drawBitmap(bitmap, 0, 0, null);
        }
        c.drawPath(path, paint);
    }
}
