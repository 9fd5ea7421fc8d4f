/*
 * Copies a spinner's selection into an editable cell as text, keyed by the spinner's view id, on
 * every selection; clearing the selection changes nothing.
 */
package com.ixsatra.app.utils;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.ixsatra.app.ui.foundation.cell.EditableCell;

public class SpinnerChangeWatcher implements AdapterView.OnItemSelectedListener {
    private EditableCell cell;
    private Spinner spinner;

    public SpinnerChangeWatcher(EditableCell cell, Spinner spinner) {
        this.cell = cell;
        this.spinner = spinner;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Reads the spinner's selected item instead of position i; a null item becomes the text
        // "null" through String.valueOf.
        this.cell.setText(this.spinner.getId(), String.valueOf(this.spinner.getSelectedItem()));
    }
}
