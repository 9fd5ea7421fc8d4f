package com.instabug.library.core.ui;

/** Stand-in for the bug-reporting SDK's core: the view and presenter contracts of its screens. */
public interface BaseContract {
    interface View {
        /** The screen behind the view (its fragment). */
        Object getViewContext();
    }

    interface Presenter {
    }
}
