/*
 * Drives DecimalInputFilter through a real EditText, appending text keystroke-style to check the
 * limits it puts on typed amounts. It also checks how DecimalUtils parses amounts and rounds them
 * to cents half-up.
 */
package com.ixsatra.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecimalInputFilterTest {

    /**
     * Appends at the end of the current text, so the filter judges each insert against what is
     * already there, much as typing would.
     */
    private String type(EditText editText, String text) {
        editText.getText().insert(editText.getText().length(), text);
        return editText.getText().toString();
    }

    @Test
    public void keepsAmountsToSevenDigitsAndTwoDecimals() {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setKeyListener(new DecimalInputFilter(editText));

        // A lone decimal point gains a leading zero.
        assertEquals("0.", type(editText, "."));
        assertEquals("0.12", type(editText, "12"));
        // A third decimal digit is refused and the text stays as it was.
        assertEquals("0.12", type(editText, "3"));

        editText.setText("");
        assertEquals("1234567", type(editText, "1234567"));
        // An eighth integer digit is refused, and so is a minus sign.
        assertEquals("1234567", type(editText, "8"));
        assertEquals("1234567", type(editText, "-"));
    }

    @Test
    public void parsesAndRoundsAmountsToCentsHalfUp() {
        // Rounding is half-up to two places: 2.345 gives 2.35 and 2.344 gives 2.34.
        // BigDecimal.equals compares scale, so the results must carry exactly two decimals.
        assertEquals(new BigDecimal("2.35"), DecimalUtils.parse("2.345"));
        assertEquals(new BigDecimal("2.34"), DecimalUtils.parse("2.344"));
        assertEquals(new BigDecimal("7.00"), DecimalUtils.parseOrDefault("x", new BigDecimal("7.00")));
        // Null input gives null rather than the default, unlike unparseable text.
        assertNull(DecimalUtils.parseOrDefault(null, BigDecimal.ONE));
        // 0.333 × 3 = 0.999, which rounds to 1.00 only after the multiplication.
        assertEquals(new BigDecimal("1.00"), DecimalUtils.multiplyToCents(new BigDecimal("0.333"), new BigDecimal("3")));
        // A null value falls back to 5, which is also brought to two decimals.
        assertEquals(new BigDecimal("5.00"), DecimalUtils.roundToCentsOrFallback(null, new BigDecimal("5")));
    }
}
