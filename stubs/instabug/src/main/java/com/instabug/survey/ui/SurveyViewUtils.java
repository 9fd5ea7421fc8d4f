package com.instabug.survey.ui;

import android.view.View;

/** Stand-in for the bug-reporting SDK's core: fades a survey view in or out. */
public class SurveyViewUtils {
    public static void show(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(200).start();
    }

    public static void hide(View view) {
        view.setVisibility(View.INVISIBLE);
    }
}
