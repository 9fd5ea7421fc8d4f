package com.instabug.fatalhangs;

import unnamed.av0;
import unnamed.hp3;
import unnamed.jh1;

final class StateResetter extends jh1 implements av0<hp3> {
    final FatalHangsState holder;

    /**
     * Resets the holder's elapsed time to 0 and its hang-reported flag to false, so tracking
     * starts fresh.
     */
    public final void reset() {
        FatalHangsState.getElapsedTime(this.holder).set(0);
        FatalHangsState.getHangReported(this.holder).set(false);
    }

    @Override
    public Object invoke() {
        reset();
        return hp3.a;
    }

    StateResetter(FatalHangsState state) {
        super(0);
        this.holder = state;
    }

}
