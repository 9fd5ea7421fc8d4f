package com.instabug.survey.settings;

/** Stand-in for the bug-reporting SDK's core: whether the user may dismiss a survey. */
public class SurveySettings {
    private static volatile boolean dismissAllowed = true;

    public static boolean isDismissAllowed() {
        return dismissAllowed;
    }

    public static void setDismissAllowed(boolean allowed) {
        dismissAllowed = allowed;
    }
}
