/*
 * Resets a FatalHangsState by zeroing its elapsed-time counter and clearing its hang-reported
 * flag, both reached through static accessors; invoke performs the same reset.
 */
package com.instabug.fatalhangs;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class StateResetter extends Lambda<Unit> implements Function0<Unit> {
    final FatalHangsState holder;

    public final void reset() {
        FatalHangsState.getElapsedTime(this.holder).set(0);
        FatalHangsState.getHangReported(this.holder).set(false);
    }

    @Override
    public Unit invoke() {
        reset();
        return Unit.INSTANCE;
    }

    StateResetter(FatalHangsState state) {
        super(0);
        this.holder = state;
    }

}
