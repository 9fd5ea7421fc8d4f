package com.instabug.library.internal.utils.stability.execution;

/** Stand-in for the bug-reporting SDK's core: a piece of work that returns a value. */
public interface ReturnableExecutable<T> {
    T execute();
}
