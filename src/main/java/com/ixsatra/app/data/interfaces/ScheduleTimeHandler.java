package com.ixsatra.app.data.interfaces;

/**
 * Callback interface for schedule time changes.
 */
public interface ScheduleTimeHandler {
    /**
     * Called when a new time is set.
     */
    void onScheduleTimeChanged();
}
