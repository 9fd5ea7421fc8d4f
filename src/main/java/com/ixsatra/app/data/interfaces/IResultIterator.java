package com.ixsatra.app.data.interfaces;

import java.util.Iterator;

/**
 * Iterator for a query result set.
 */
public interface IResultIterator<T> extends Iterator<T> {
    void close();

    int getCount();

    /**
     * Moves back to the start so the same result can be iterated again.
     */
    void rewind();
}
