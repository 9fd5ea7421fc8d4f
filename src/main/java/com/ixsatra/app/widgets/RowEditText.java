/*
 * A titled text field with an optional length counter, built from one of four row layouts chosen
 * by an XML attribute. The constructor reads the hint, layout type and maximum length, then
 * inflates the chosen layout into itself. onFinishInflate finds the title, field and counter and
 * attaches the internal watcher. That watcher truncates input to maxLength, refreshes the counter
 * and forwards each callback to the watcher set with setTextWatcher.
 */
package com.ixsatra.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.utils.StringUtils;

public class RowEditText extends RelativeLayout {
    protected TextWatcher externalWatcher;

    protected int layoutType = 1;
    protected int maxLength;

    protected TextView titleView;
    protected EditText editText;
    protected TextView counterView;
    protected String hintText = null;

    protected TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if(externalWatcher != null)
                externalWatcher.beforeTextChanged(s, start, count, after);
        }

        @Override
        public void afterTextChanged(Editable e) {
            // Keep the text within the maximum length
            if (e.length() > maxLength)
                e.delete(maxLength, e.length());
            if(externalWatcher != null)
                externalWatcher.afterTextChanged(e);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateCounter();
            if(externalWatcher != null)
                externalWatcher.onTextChanged(s, start, before, count);
        }
    };

    public RowEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.RowEditText, 0, 0);
        // Attribute index 0 is the hint and 1 the layout type, defaulting to 1. Index 2 is the
        // maximum length, whose default comes from an integer resource.
        layoutType = styledAttributes.getInt(1, 1);
        maxLength = styledAttributes.getInt(2, getResources().getInteger(R.integer.text_input_default_max_length));
        hintText = styledAttributes.getString(0);
        styledAttributes.recycle();

        inflateLayout(context);
    }

    public void setTextWatcher(TextWatcher watcher) { externalWatcher = watcher; }

    protected void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        switch (layoutType) {
            case 1 : inflater.inflate(R.layout.row_edit_text1, this); return;
            case 2 : inflater.inflate(R.layout.row_edit_text2, this); return;
            case 3 : inflater.inflate(R.layout.row_edit_text3, this); return;
            case 4 : inflater.inflate(R.layout.row_edit_text4, this); return;
            // Unknown layout types fall back to the first layout.
            default : inflater.inflate(R.layout.row_edit_text1, this); return;
        }
    }

    protected void updateCounter() {
        int length = editText.getText().toString().length();
        if (counterView != null) {
            // Shows characters used over the limit, such as "12/140"; layouts without a counter
            // view skip this.
            counterView.setText(String.format("%d/%d", length, maxLength));
        }
    }

    public String getText() {
        return editText.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These lookups must come before any setter below, since setEnabled, setHint, getText and
        // setText use editText directly.
        titleView = findViewById(R.id.row_text_edit_title);
        editText = findViewById(R.id.row_text_edit_text);
        counterView = findViewById(R.id.row_text_edit_counter);
        editText.addTextChangedListener(textWatcher);

        if (StringUtils.isNotBlank(hintText))
            setHint(hintText);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner field is enabled or disabled; the row's own enabled state is left as it
        // was.
        editText.setEnabled(enabled);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setText(String text) {
        if(text == null) text = "";

        // Keeps the caret near where it was: with the caret at 10 and new text "abc", it moves to
        // 3.
        int selection = editText.getSelectionEnd();
        editText.setText(text);

        selection = Math.min(selection, text.length());
        editText.setSelection(selection);
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setHint(int resId) {
        editText.setHint(getResources().getString(resId));
    }

    public void setTitle(int resId) {
        if (titleView != null) {
            titleView.setText(getResources().getString(resId));
        }
    }

    public void setText(int resId) {
        // Unlike setText(String), this does not restore the caret position.
        editText.setText(getResources().getText(resId));
    }
}
