/*
 * Shared stateless factory that returns a new AtomicLong starting at zero on every invoke, so no
 * two callers get the same counter from it.
 */
package com.instabug.fatalhangs;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AtomicLongProvider extends Lambda<AtomicLong> implements Function0<AtomicLong> {
    public static final AtomicLongProvider instance;

    static {
        AtomicLongProvider atomicLongProvider = new AtomicLongProvider();
        instance = atomicLongProvider;
    }

    @Override
    public final AtomicLong invoke() {
        return new AtomicLong(0);
    }

    AtomicLongProvider() {
        super(0);
    }

}
