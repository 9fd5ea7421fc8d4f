package com.ixsatra.app.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.ixsatra.app.R;
import com.ixsatra.app.utils.FAIcon;

import unnamed.FAIconDrawable;

/**
 * The 'time and expenses' menu icon, coloured by the current job's time state (written for this
 * build from its caller in FAActivity.updateTimeIcon). Sized as the other menu icons.
 */
public class TimeIconDrawable extends FAIconDrawable {

    private TimeIconDrawable(Context context) {
        super(context, FAIcon.SCHEDULED);
    }

    public static Drawable create(Context context, int colorResource) {
        final Resources resources = context.getResources();
        final TimeIconDrawable drawable = new TimeIconDrawable(context);
        drawable.setColor(resources.getColor(colorResource));
        drawable.setPadding((int) resources.getDimension(R.dimen.menu_icon_padding));
        drawable.setSize((int) resources.getDimension(R.dimen.menu_icon_size));
        return drawable;
    }
}
