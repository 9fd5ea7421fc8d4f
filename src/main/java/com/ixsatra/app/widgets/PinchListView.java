/*
 * A ListView that sends each touch to a PinchViewBase first, so the list's own scrolling and
 * clicking get the event only when no pinch is under way. setOnScaleGestureListener creates the
 * detector and must come before any touch.
 */
package com.ixsatra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class PinchListView extends ListView {
    private final PinchViewBase pinchBase = new PinchViewBase();

    public PinchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pinchBase.handleTouch(new PinchViewBase.OnTouchEventListener() {
            @Override
            public boolean onTouch(MotionEvent event) {
                return PinchListView.super.onTouchEvent(event);
            }
        }, this, event);
    }

    public void setOnScaleGestureListener(PinchViewBase.OnScaleGestureListener listener) {
        pinchBase.setListener(getContext(), listener);
    }
}
