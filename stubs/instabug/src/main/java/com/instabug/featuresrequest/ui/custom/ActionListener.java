package com.instabug.featuresrequest.ui.custom;

/** Stand-in for the bug-reporting SDK's core: a toolbar button's action. */
public interface ActionListener {
    void onClick();
}
