package com.instabug.library;

/** Stand-in for the bug-reporting SDK's core: the features whose state the core keeps. */
public enum Feature {
    CRASH_REPORTING, FATAL_HANGS, TERMINATIONS, APM;

    public enum State {
        ENABLED, DISABLED
    }
}
