package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' tasks: told why a task failed.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
