/*
 * Helpers that reset drawable levels and set view margins. `resetDrawableLevels` and
 * `resetLayerScales` call each other recursively. State lists are walked state by state; in layer
 * lists, each `ScaleDrawable` layer is mutated and set to level 1, and other layers are descended
 * into. `setMargins` changes start and end margins only when the view's layout params support
 * margins.
 */
package com.ixsatra.app.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtils
{
    private static void resetLayerScales (Drawable d)
    {
        if (d instanceof LayerDrawable)
        {
            LayerDrawable layer = (LayerDrawable) d;
            // Mutating first keeps the level changes from spreading to other drawables that share
            // the same constant state.
            layer.mutate();
            for (int l=0; l<layer.getNumberOfLayers(); l++)
            {
                Drawable content = layer.getDrawable(l);
                if (content instanceof ScaleDrawable)
                {
                    content.mutate();
                    ((ScaleDrawable)content).setLevel(1);
                }
                else
                {
                    resetDrawableLevels(content);
                }
            }
        }
    }

    public static void resetDrawableLevels(Drawable d)
    {
        if(d instanceof StateListDrawable)
        {
            StateListDrawable sld = (StateListDrawable) d;

            // Visit a fixed number of states and reset each one's drawable
            int stateCount = 6;
            for (int i=0 ; i<stateCount ; i++)
            {
                sld.selectDrawable(i);

                Drawable current = sld.getCurrent();
                resetDrawableLevels(current);
            }
        }
        else
        {
            ViewUtils.resetLayerScales(d);
        }
    }

    public static void setMargins(View v, int start, int end)
    {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

        if (layoutParams instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;

            // Passing -1 for either side leaves that margin unchanged.
            if (start != -1)
            {
                marginParams.setMarginStart(start);
            }

            if (end != -1)
            {
                marginParams.setMarginEnd(end);
            }
        }
    }
}
