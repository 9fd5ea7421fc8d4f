/*
 * Checks that DurationDialog splits a total in minutes across an hours picker and a minutes
 * picker, and reports the picked total back in minutes.
 */
package com.ixsatra.app.ui.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.NumberPicker;

import com.ixsatra.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DurationDialogTest {

    @Test
    public void showsMinutesAsHoursAndMinutesAndReportsTheTotalOnSet() {
        // 135 minutes is 2 hours and 15 minutes, the picker values asserted below.
        DurationDialog dialog = new DurationDialog(RuntimeEnvironment.getApplication(), 135);
        final long[] reported = {-1};
        dialog.setOnDurationSetListener(duration -> reported[0] = duration);
        dialog.show();

        NumberPicker hours = dialog.findViewById(R.id.hours);
        NumberPicker minutes = dialog.findViewById(R.id.minutes);
        assertEquals(2, hours.getValue());
        assertEquals(15, minutes.getValue());

        // With hours left at 2, moving the minutes to 40 gives 2 × 60 + 40 = 160.
        minutes.setValue(40);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reported value is read only after the main looper idles, so a posted callback has
        // run.
        ShadowLooper.idleMainLooper();
        assertEquals(160, reported[0]);
    }
}
