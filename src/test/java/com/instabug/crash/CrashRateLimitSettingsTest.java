/*
 * Checks CrashRateLimitSettings. A crash request is rate-limited while the server's period,
 * counted from the last request's start, is still running. Settings stay inert until Instabug
 * starts and again after release.
 */
package com.instabug.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.instabug.AppInstabug;
import com.instabug.crash.settings.CrashRateLimitSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashRateLimitSettingsTest {

    @Test
    public void limitsFromTheLastRequestForTheServersPeriod() {
        AppInstabug.initInstabug();
        CrashRateLimitSettings settings = CrashRateLimitSettings.getInstance();
        assertFalse(settings.isRateLimited());

        // A request 1 s ago with a period of 60 counts as limited, while one 120 s ago with the
        // same period does not.
        settings.setLastRequestStartedAt(System.currentTimeMillis() - 1000);
        settings.setLimitedUntil(60);
        assertTrue(settings.isRateLimited());

        // a period already over, and a reset to 0, end the limit
        settings.setLastRequestStartedAt(System.currentTimeMillis() - 120_000);
        settings.setLimitedUntil(60);
        assertFalse(settings.isRateLimited());
        settings.setLastRequestStartedAt(System.currentTimeMillis() - 1000);
        // A period of 0 means no limit, even for a very recent request.
        settings.setLimitedUntil(0);
        assertFalse(settings.isRateLimited());
    }

    @Test
    public void answersDefaultsUntilInitialisedAndAfterRelease() {
        // After release and before initInstabug, setters have no effect and getters return -1 and
        // false.
        CrashRateLimitSettings.release();
        CrashRateLimitSettings settings = CrashRateLimitSettings.getInstance();
        settings.setRateLimitDuration(30);
        assertEquals(-1, settings.getRateLimitDuration());
        assertFalse(settings.isRateLimitEnabled());

        AppInstabug.initInstabug();
        settings = CrashRateLimitSettings.getInstance();
        // Once started, the duration is kept. Enabled is set to false explicitly before it is
        // checked.
        settings.setRateLimitDuration(30);
        settings.setRateLimitEnabled(false);
        assertEquals(30, settings.getRateLimitDuration());
        assertFalse(settings.isRateLimitEnabled());
    }
}
