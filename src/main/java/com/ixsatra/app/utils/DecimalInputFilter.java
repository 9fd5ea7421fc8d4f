/*
 * Restricts an EditText to unsigned decimal input. Text without a point may have at most seven
 * characters, and text with a point at most two digits after it; DigitsKeyListener then checks the
 * characters themselves.
 */
package com.ixsatra.app.utils;

import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

public class DecimalInputFilter extends DigitsKeyListener
{
    private EditText editText;

    public DecimalInputFilter(EditText editText)
    {
        super(false, true);
        this.editText = editText;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // Builds the text the edit would produce from the field's current content. Returning ""
        // drops the typed input.
        String oldText = editText.getText().toString();

        String beforeDecimal = dstart <= oldText.length() ? oldText.substring(0, dstart) : oldText;
        String afterDecimal = dend < oldText.length() ? oldText.substring(dend) : "";
        String newText = beforeDecimal + source.toString() + afterDecimal;
        // A lone "." becomes "0.", while "12.34" plus "5" has three decimals and is refused.
        if (newText.equals(".")) {
            return "0.";
        } else if (newText.indexOf(".") == -1) {
            if (newText.length() > 7) return "";
        } else {
            int numDigitsAfterDecimal = newText.substring(newText.indexOf(".") + 1).length();
            if (numDigitsAfterDecimal > 2) return "";
        }

        return super.filter(source, start, end, dest, dstart, dend);
    }
}
