package com.ixsatra.app.utils;

/**
 * column is fixed once built, while the ascending direction can be flipped afterwards.
 */
public class OrderingPair {
    public final String column;
    public boolean ascending;

    public OrderingPair(String column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }
}
