package com.instabug.featuresrequest.ui.custom;

/** Stand-in for the bug-reporting SDK's core: how a toolbar button shows (its icon or its text). */
public enum ButtonDisplayType {
    ICON, TEXT
}
