package com.instabug.fatalhangs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.instabug.AppInstabug;
import com.instabug.crash.CrashReporting;
import com.instabug.crash.settings.CrashRateLimitSettings;
import com.instabug.fatalhangs.di.FatalHangsModule;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.request.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FatalHangsTest {

    private static List<String> endpoints() {
        List<String> endpoints = new ArrayList<>();
        for (Request request : NetworkManager.getReceivedRequests()) endpoints.add(request.getEndpoint());
        return endpoints;
    }

    /** The main thread does not answer for 3 s while an activity is in the foreground. */
    private static void hangTheMainThread() throws InterruptedException {
        AppInstabug.initInstabug();
        CrashReporting.a(Feature.State.ENABLED);
        Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(3000);
    }

    @After
    public void liftServerLimit() {
        NetworkManager.setServerRateLimit(0);
        Instabug.f();
    }

    @Test
    public void detectsAHangAndSendsItWithItsLogs() throws Exception {
        int before = NetworkManager.getReceivedRequests().size();
        hangTheMainThread();

        List<String> sent = endpoints().subList(before, endpoints().size());
        assertEquals("/crashes/fatal_hangs", sent.get(0));
        assertTrue(sent.get(1), sent.get(1).matches("/crashes/fatal_hangs/[0-9a-f-]+/logs"));
        assertTrue(FatalHangsModule.instance.getCacheManager().getAll(Instabug.getApplicationContext()).isEmpty());
    }

    @Test
    public void aRateLimitedHangStaysCachedAndLaterSyncsWait() throws Exception {
        NetworkManager.setServerRateLimit(60);
        hangTheMainThread();

        assertEquals(1, FatalHangsModule.instance.getCacheManager().getAll(Instabug.getApplicationContext()).size());
        assertTrue(CrashRateLimitSettings.getInstance().isRateLimited());
    }
}
