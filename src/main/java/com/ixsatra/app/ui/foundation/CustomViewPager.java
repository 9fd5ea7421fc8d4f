/*
 * Extends ViewPager with a flag that gates all touch handling. While the flag is off, the pager
 * neither intercepts nor handles touches, so the user cannot swipe between pages.
 */
package com.ixsatra.app.ui.foundation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping is disabled unless turned on
 */
public class CustomViewPager extends ViewPager {

    private boolean swipeEnabled = false;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            return super.onInterceptTouchEvent(event);
        } else {
            // Returning false here leaves touches with the child views inside the pages.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (swipeEnabled) {
            return super.onTouchEvent(event);
        } else {
            // Not consuming the event lets it go back to the parent views.
            return false;
        }
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
