/*
 * Attaches EmailValidator to an EditText as a text watcher and checks the field error and the
 * callback as the text changes. The callback collects each value the validator accepts, and the
 * final list shows which inputs reached it.
 */
package com.ixsatra.app.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailValidatorTest {

    @Test
    public void flagsInvalidAddressesAndPassesValidOnes() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        List<String> valid = new ArrayList<>();
        // The callback is a Kotlin function type, so the Java lambda must return Unit.INSTANCE.
        field.addTextChangedListener(new EmailValidator(field, email -> {
            valid.add(email);
            return Unit.INSTANCE;
        }));

        field.setText("worker@");
        assertEquals("This e-mail address is invalid", field.getError().toString());
        field.setText("worker@example.com");
        assertNull(field.getError());
        // Empty text clears the error and, as the final list shows, counts as accepted.
        field.setText("");
        assertNull(field.getError());
        // "worker@" is missing, so a flagged address never reaches the callback.
        assertEquals("[worker@example.com, ]", valid.toString());
    }
}
