/*
 * Runs the app's Instabug start chain from AppInstabug and checks the SDK state it leaves behind.
 * That state covers invocation events, the welcome message, report types, the plugins and crash
 * reporting. It then calls f() and g() in turn and checks, through Robolectric's record of started
 * activities, whether Instabug.show() starts an activity.
 */
package com.instabug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.instabug.bug.BugReporting;
import com.instabug.featuresrequest.ui.FeaturesRequestActivity;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.plugin.Plugin;
import com.instabug.library.core.plugin.PluginsManager;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.ui.onboarding.WelcomeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstabugStartTest {

    @Test
    public void serverFlagBuildsTheCoreAndTheJobListTogglesIt() {
        Application app = AppInstabug.initInstabug();

        // JobListActivity: Instabug.r() built, s() enabled
        assertTrue(Instabug.r());
        assertTrue(Instabug.s());
        // Must match the single event given to the builder in AppInstabug.initInstabug.
        assertArrayEquals(new InstabugInvocationEvent[]{InstabugInvocationEvent.SCREENSHOT}, Instabug.getInvocationEvents());
        assertEquals(WelcomeMessage.State.DISABLED, Instabug.getWelcomeMessageState());
        // Must match the arguments passed to BugReporting.a there.
        assertArrayEquals(new int[]{0, 1}, BugReporting.getReportTypes());
        // the plugins are started, and crash reporting (so fatal hangs and terminations) is off
        assertEquals(2, PluginsManager.getPlugins().size());
        assertFalse(InstabugCore.isFeatureEnabled(Feature.CRASH_REPORTING));
        for (Plugin plugin : PluginsManager.getPlugins()) assertFalse(plugin.isFeatureEnabled());

        // the flag turned off: Instabug.f(); the invocation then opens nothing
        Instabug.f();
        assertFalse(Instabug.s());
        Instabug.show();
        // Robolectric returns null here when no activity was started since the last read.
        assertNull(shadowOf(app).getNextStartedActivity());

        // the flag on again: Instabug.g(); the invocation opens the feature requests
        Instabug.g();
        assertTrue(Instabug.s());
        Instabug.show();
        // Reading the intent also removes it from Robolectric's record.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FeaturesRequestActivity.class.getName(), started.getComponent().getClassName());
    }
}
