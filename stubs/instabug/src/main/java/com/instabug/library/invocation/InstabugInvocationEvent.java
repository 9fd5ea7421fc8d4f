package com.instabug.library.invocation;

/** Stand-in for the bug-reporting SDK's core: the events that invoke it. */
public enum InstabugInvocationEvent {
    NONE, SHAKE, SCREENSHOT, FLOATING_BUTTON, TWO_FINGER_SWIPE_LEFT
}
