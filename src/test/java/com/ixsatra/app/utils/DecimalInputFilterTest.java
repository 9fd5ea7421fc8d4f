package com.ixsatra.app.utils;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecimalInputFilterTest {

    private String type(EditText editText, String text) {
        editText.getText().insert(editText.getText().length(), text);
        return editText.getText().toString();
    }

    @Test
    public void keepsAmountsToSevenDigitsAndTwoDecimals() {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setKeyListener(new DecimalInputFilter(editText));

        assertEquals("0.", type(editText, "."));
        assertEquals("0.12", type(editText, "12"));
        assertEquals("0.12", type(editText, "3"));

        editText.setText("");
        assertEquals("1234567", type(editText, "1234567"));
        assertEquals("1234567", type(editText, "8"));
        assertEquals("1234567", type(editText, "-"));
    }
}
