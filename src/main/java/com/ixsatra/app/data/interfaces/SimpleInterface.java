package com.ixsatra.app.data.interfaces;

/**
 * Simple callback interface.
 */
public interface SimpleInterface {
    /**
     * Generic no-argument notification for listeners that only need to refresh.
     */
    void onUpdate();
}
