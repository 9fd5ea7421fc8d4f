package com.instabug.fatalhangs;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the bug-reporting SDK's core: the detector's state: how long the main thread has not
 * answered, and whether that hang was reported.
 */
final class FatalHangsState {
    private final AtomicLong elapsedTime = AtomicLongProvider.instance.invoke();
    private final AtomicBoolean hangReported = FatalHangsFlagProvider.instance.invoke();

    static AtomicLong getElapsedTime(FatalHangsState state) {
        return state.elapsedTime;
    }

    static AtomicBoolean getHangReported(FatalHangsState state) {
        return state.hangReported;
    }
}
