package com.ixsatra.app.utils;

/**
 * column is fixed once built, while the direction (descending or not) can be flipped afterwards.
 */
public class OrderingPair {
    public final String column;
    public boolean descending;

    public OrderingPair(String column, boolean descending) {
        this.column = column;
        this.descending = descending;
    }
}
