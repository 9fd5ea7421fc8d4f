package com.instabug.terminations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.instabug.AppInstabug;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.request.Request;
import com.instabug.terminations.di.b;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TerminationsTest {

    @After
    public void disable() {
        Instabug.f();
    }

    @Test
    public void aPreviousRunEndedInTheForegroundIsSentAsATermination() throws Exception {
        // the previous process was last seen in the foreground, in a session started at 1000
        RuntimeEnvironment.getApplication().getSharedPreferences("instabug_terminations_state", Context.MODE_PRIVATE)
                .edit().putBoolean("in_foreground", true).putLong("session_started_at", 1000).commit();
        int before = NetworkManager.getReceivedRequests().size();

        // the core's start with crash reporting on (the app's own start turns it off, and with it
        // the terminations, whose state is then cleared)
        new Instabug.Builder(RuntimeEnvironment.getApplication(), "token").o(InstabugInvocationEvent.SCREENSHOT).j();
        AppInstabug.drain(b.INSTANCE.j());
        Robolectric.buildActivity(Activity.class).setup();
        AppInstabug.drain(b.INSTANCE.j());

        List<Request> sent = NetworkManager.getReceivedRequests();
        assertEquals(before + 1, sent.size());
        Request termination = sent.get(before);
        assertEquals("/terminations", termination.getEndpoint());
        assertEquals(1000, termination.getBody().getLong("session_started_at"));
        assertTrue(b.INSTANCE.c().getAll(Instabug.getApplicationContext()).isEmpty());
        // this run is now the one in the foreground, with its own session start
        assertTrue(b.INSTANCE.r().isInForeground());
        assertTrue(b.INSTANCE.r().getSessionStartedAt() > 1000);
    }
}
