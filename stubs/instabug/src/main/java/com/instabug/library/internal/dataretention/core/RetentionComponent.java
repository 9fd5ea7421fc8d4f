package com.instabug.library.internal.dataretention.core;

import java.util.Collection;

/** Stand-in for the bug-reporting SDK's core: a part of a retention plan, giving its disposables. */
public abstract class RetentionComponent {
    protected final FileProvider provider;

    protected RetentionComponent(FileProvider provider) {
        this.provider = provider;
    }

    public abstract Collection getFiles();
}
