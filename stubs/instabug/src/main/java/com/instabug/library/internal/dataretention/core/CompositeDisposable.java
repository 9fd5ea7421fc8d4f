package com.instabug.library.internal.dataretention.core;

import java.util.Collection;

/** Stand-in for the bug-reporting SDK's core: disposes each of its disposables in turn. */
public class CompositeDisposable implements RetentionDisposable {
    private final Collection disposables;

    public CompositeDisposable(Collection disposables) {
        this.disposables = disposables;
    }

    @Override
    public void dispose() {
        for (Object disposable : disposables) {
            ((RetentionDisposable) disposable).dispose();
        }
    }
}
