package com.instabug.fatalhangs;

import android.os.Handler;
import android.os.Looper;

import unnamed.av0;
import unnamed.jh1;

final class HandlerProvider extends jh1 implements av0<Handler> {
    final Looper looper;

    @Override
    public final Handler invoke() {
        return new Handler(this.looper);
    }

    HandlerProvider(Looper looper) {
        super(0);
        this.looper = looper;
    }

}
