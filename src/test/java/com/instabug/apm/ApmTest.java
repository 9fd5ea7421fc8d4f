/*
 * Checks that APM, once enabled, records a cold app launch and the execution traces of the current
 * session. Some traces are ended explicitly, and others are closed when the activity leaves the
 * foreground. Records are looked up by the session id taken right after enabling.
 */
package com.instabug.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.instabug.AppInstabug;
import com.instabug.apm.cache.model.AppLaunchRecord;
import com.instabug.apm.cache.model.ExecutionTraceRecord;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.library.core.InstabugCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApmTest {

    @After
    public void disable() {
        // Resets APM after each test so its enabled state doesn't carry into later tests.
        APM.setEnabled(false);
    }

    @Test
    public void recordsTheAppLaunchAndTheSessionsTraces() throws Exception {
        AppInstabug.initInstabug();
        // Before APM is enabled, starting a trace gives null.
        assertNull(APM.startExecutionTrace("before APM"));
        APM.setEnabled(true);
        String sessionId = InstabugCore.getCurrentSession().getId();

        // setup() takes the activity through create, start and resume, which the test expects to
        // record one cold launch.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        List<AppLaunchRecord> launches = APM.getAppLaunchHandler().getAppLaunches(sessionId);
        assertEquals(1, launches.size());
        assertEquals("cold", launches.get(0).getType());
        assertTrue(launches.get(0).getDuration() >= 0);

        APM.ExecutionTrace sync = APM.startExecutionTrace("sync");
        sync.setAttribute("jobs", "12");
        // The sleep makes the expected duration of at least 20 hold.
        Thread.sleep(20);
        sync.end();
        APM.startExecutionTrace("left open");
        // leaving the foreground ends the traces still open
        controller.pause().stop();
        // Trace stops run on that executor, and draining it means the records exist before they
        // are read.
        AppInstabug.drain(ServiceLocator.getSingleThreadExecutor("execution_traces_stop_thread_executor"));

        List<ExecutionTraceRecord> traces = APM.getExecutionTraceHandler().getTracesBySession(sessionId);
        // Only the two traces started after enabling are counted, in start order.
        assertEquals(2, traces.size());
        assertEquals("sync", traces.get(0).getName());
        assertTrue(traces.get(0).getDuration() >= 20);
        assertEquals("left open", traces.get(1).getName());
        assertTrue(traces.get(1).getDuration() >= 0);
    }
}
