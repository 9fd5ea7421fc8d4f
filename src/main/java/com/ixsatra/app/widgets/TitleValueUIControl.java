package com.ixsatra.app.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ixsatra.app.databinding.TitleValueLayoutBinding;

/**
 * One row of a field's title and value (title_value_layout), added to the job cards' and the job
 * list's field containers. Of the row's columns the title takes one and the value the rest.
 * Written from its callers (JobConfigFieldsUtils, SlotRecyclerViewCursorAdapter).
 */
public class TitleValueUIControl extends LinearLayout {

    public TitleValueUIControl(Context context, String title, String value) {
        this(context, title, value, 2);
    }

    public TitleValueUIControl(Context context, String title, String value, int columns) {
        super(context);
        TitleValueLayoutBinding binding = TitleValueLayoutBinding.inflate(LayoutInflater.from(context), this, true);
        binding.title.setText(title);
        binding.value.setText(value);
        binding.title.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        binding.value.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, columns - 1));
    }
}
