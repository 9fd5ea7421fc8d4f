package com.instabug.library.tracking;

/** Stand-in for the bug-reporting SDK's core: the activity lifecycle events it hands on. */
public enum ActivityLifeCycleEvent {
    CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED
}
