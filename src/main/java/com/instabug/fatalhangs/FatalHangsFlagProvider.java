package com.instabug.fatalhangs;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.av0;
import unnamed.jh1;

/**
 * Shared provider whose invoke returns a new flag each call, starting false, so callers never
 * share state through it.
 */
final class FatalHangsFlagProvider extends jh1 implements av0<AtomicBoolean> {
    public static final FatalHangsFlagProvider instance;

    static {
        FatalHangsFlagProvider fatalHangsFlagProvider = new FatalHangsFlagProvider();
        instance = fatalHangsFlagProvider;
    }

    @Override
    public final AtomicBoolean invoke() {
        return new AtomicBoolean(false);
    }

    FatalHangsFlagProvider() {
        super(0);
    }

}
