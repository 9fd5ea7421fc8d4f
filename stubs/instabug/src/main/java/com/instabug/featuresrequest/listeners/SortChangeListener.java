package com.instabug.featuresrequest.listeners;

/** Stand-in for the bug-reporting SDK's core: a list told that the sort changed. */
public interface SortChangeListener {
    void onSortChanged(boolean sortByTopRated);
}
