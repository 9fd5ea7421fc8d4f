package com.ixsatra.app.data.interfaces;

import android.widget.CheckBox;

/**
 * Interface for communicating between an items checkboxes adapter and its callee.
 */
public interface CheckboxCommunicatorItems {
    /**
     * Checked state is keyed by item uuid, the same key onItemChecked receives.
     */
    boolean isItemChecked(String uuid);
    void onItemChecked(String uuid, CheckBox checkBox, boolean checked);
}
