package com.ixsatra.app.data.interfaces;

import android.widget.CheckBox;

import com.ixsatra.app.utils.CustomFieldDeclaration;

/**
 * Interface for communicating between a custom fields checkboxes adapter and its callee.
 */
public interface CheckboxCommunicatorCustomFields {
    /**
     * Checked state is looked up by field identifier, not by the declaration object.
     */
    boolean isFieldChecked(String identifier);
    void onCustomFieldChecked(CustomFieldDeclaration field, CheckBox checkBox, boolean checked);
    /**
     * Reports a change to the checkbox that covers all fields at once.
     */
    void onCheckChanged(CheckBox allCheckbox, boolean checked);
    boolean isAllChecked();
}
