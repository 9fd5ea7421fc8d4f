/*
 * Blocks only a press that arrives while the parent is pressed, so a direct tap still shows as
 * pressed and a release always goes through. Every background drawable has its levels reset by
 * ViewUtils before it is applied.
 */
package com.ixsatra.app.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.ixsatra.app.utils.ViewUtils;

/**
 * Button that does not show itself as pressed while its parent view is pressed.
 */
public class DontPressWithParentButton extends Button {

    public DontPressWithParentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackground(Drawable d) {
        ViewUtils.resetDrawableLevels(d);
        super.setBackground(d);
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        ViewUtils.resetDrawableLevels(d);
        super.setBackgroundDrawable(d);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Releases are never blocked, so the button can't stay pressed because of this check.
        if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
}
