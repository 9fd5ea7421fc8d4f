/*
 * Creates a new Handler bound to the captured Looper on each invoke, so work posted to it runs on
 * that Looper's thread.
 */
package com.instabug.fatalhangs;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HandlerProvider extends Lambda<Handler> implements Function0<Handler> {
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
