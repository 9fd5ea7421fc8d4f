/*
 * attach replaces any click listener already on the view. Each click reads the cell's text stored
 * under the view's id, flips it, writes "true" or "false" back, updates the check mark, and then
 * notifies the listener.
 */
package com.ixsatra.app.utils;

import android.view.View;
import android.widget.CheckedTextView;

import com.ixsatra.app.ui.foundation.cell.EditableCell;

/**
 * Toggles the boolean value a cell stores for a checked view when the view is
 * clicked, and notifies an optional listener.
 */
public class CheckedChangeWatcher implements View.OnClickListener
{
    public interface CheckedChangeListener
    {
        void onCheckedChanged(CheckedTextView checkView, boolean value);
    }

    private CheckedTextView checkedView;
    private EditableCell cell;
    private CheckedChangeListener listener;

    /**
     * Private, so instances exist only through attach.
     */
    private CheckedChangeWatcher(CheckedTextView view, EditableCell cell, CheckedChangeListener listener)
    {
        this.checkedView = view;
        this.cell = cell;
        this.listener = listener;
    }

    public static void attach(CheckedTextView view, EditableCell cell)
    {
        attach(view, cell, null);
    }

    public static void attach(CheckedTextView view, EditableCell cell, CheckedChangeListener listener)
    {
        view.setOnClickListener(new CheckedChangeWatcher(view, cell, listener));
    }

    @Override
    public void onClick(View v)
    {
        int id = checkedView.getId();
        String text = cell.getTextOrEmpty(id);

        // Boolean.valueOf is true only for "true" ignoring case, so empty or any other text reads
        // as false and the first click stores "true".
        boolean checked = !Boolean.valueOf(text);

        // The cell is updated before the view and the listener, so the listener reads the new
        // value from the cell.
        cell.setText(id, String.valueOf(checked));
        checkedView.setChecked(checked);

        if (listener != null) {
            listener.onCheckedChanged(checkedView, checked);
        }
    }
}
