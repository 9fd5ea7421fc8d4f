/*
 * Shared stateless factory whose invoke returns a new AtomicBoolean set to false each time, so
 * each caller gets its own flag and none is shared.
 */
package com.instabug.fatalhangs;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FatalHangsFlagProvider extends Lambda<AtomicBoolean> implements Function0<AtomicBoolean> {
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
