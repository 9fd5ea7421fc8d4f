package com.instabug.featuresrequest.ui.custom;

import android.view.View;

/**
 * Stand-in for the bug-reporting SDK's core: a toolbar button: icon (-1 for none), text, action and
 * display type.
 */
public class ActionButton {
    final int iconRes;
    final int textRes;
    final View.OnClickListener onClick;
    final ButtonDisplayType displayType;

    public ActionButton(int iconRes, int textRes, View.OnClickListener onClick, ButtonDisplayType displayType) {
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.onClick = onClick;
        this.displayType = displayType;
    }

    public ActionButton(int iconRes, int textRes, ActionListener listener, ButtonDisplayType displayType) {
        this(iconRes, textRes, v -> listener.onClick(), displayType);
    }
}
