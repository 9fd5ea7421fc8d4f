/*
 * Signs in through AppHost, opens SettingsActivity and taps sign-out. It checks that the settings
 * are no longer complete, that the result intent asks the opener to close, and that the next
 * activity started is AuthWebActivity.
 */
package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Sign-out wipes the signed-in state, tells the opener to close and goes back to sign-in. */
    @Test
    public void signingOutGoesBackToSignIn() throws Exception {
        AppHost host = new AppHost();
        try {
            host.signIn(host.launch(), "crew@example.com", "secret");
            assertTrue(FAApplication.isSettingsComplete());
            // Every activity started during sign-in is consumed, so the next one read afterwards
            // can only be the one sign-out starts.
            while (shadowOf(host.app).getNextStartedActivity() != null) {
            }

            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.settings_sign_out).performClick();

            assertFalse(FAApplication.isSettingsComplete());
            // The extra defaults to false when absent, so the assertion passes only if sign-out
            // set it to true.
            assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra(SettingsActivity.MUST_CLOSE_ACTIVITY_EXTRA, false));
            Intent next = shadowOf(host.app).getNextStartedActivity();
            assertEquals(AuthWebActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            host.server.stop();
        }
    }
}
