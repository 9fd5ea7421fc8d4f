/*
 * Shares pinch handling between views. setListener creates the ScaleGestureDetector that
 * handleTouch feeds every event, and each finished pinch reports a cumulative scale to the
 * listener.
 */
package com.ixsatra.app.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class PinchViewBase {
    private OnScaleGestureListener listener;
    private ScaleGestureDetector detector;
    private boolean invalidated;
    private long lastEventTime;
    private float scale = 1f;

    public boolean handleTouch(OnTouchEventListener touchListener, View view, MotionEvent event) {
        boolean result = detector.onTouchEvent(event);
        // During a pinch, and for 100 ms after its last event, the view's own handler is skipped,
        // so lifting the fingers does not scroll or click. After that the event is passed on and
        // the view is invalidated once.
        if (!detector.isInProgress() && event.getEventTime() - lastEventTime > 100) {
            // The result is true only if both the detector and the view's handler return true.
            result &= touchListener.onTouch(event);
            if (!invalidated) {
                view.invalidate();
                invalidated = true;
            }
        } else {
            lastEventTime = event.getEventTime();
            invalidated = false;
        }
        return result;
    }

    public void setListener(Context context, OnScaleGestureListener listener) {
        this.listener = listener;
        detector = new ScaleGestureDetector(context, new ScaleListener());
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            super.onScaleEnd(scaleGestureDetector);
            // Scale builds up across gestures and is kept between 0.1 and 4. For example, 3 times
            // a factor of 2 gives 6, which is stored as 4.
            scale *= scaleGestureDetector.getScaleFactor();
            float focusX = scaleGestureDetector.getFocusX();
            float focusY = scaleGestureDetector.getFocusY();
            scale = Math.max(0.1f, Math.min(scale, 4.0f));
            listener.onScale(focusX, focusY, scale);
        }
    }

    public interface OnTouchEventListener {
        boolean onTouch(MotionEvent event);
    }

    public interface OnScaleGestureListener {
        boolean onScale(float focusX, float focusY, float scale);
    }
}
