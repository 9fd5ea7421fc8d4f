/*
 * Tests fatal-hang reporting with crash reporting enabled and an activity in the foreground. The
 * Robolectric main thread is kept sleeping until the hang is handled. The tests check the
 * endpoints recorded by the NetworkManager stub, that a rate-limited hang stays cached, and that
 * disabling crash reporting empties the hang cache.
 */
package com.instabug.fatalhangs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.instabug.AppInstabug;
import com.instabug.crash.CrashReporting;
import com.instabug.crash.settings.CrashRateLimitSettings;
import com.instabug.fatalhangs.di.FatalHangsModule;
import com.instabug.fatalhangs.model.FatalHang;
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
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FatalHangsTest {

    /**
     * Collects the endpoints of every request the stub has received, in the order received.
     */
    private static List<String> endpoints() {
        List<String> endpoints = new ArrayList<>();
        for (Request request : NetworkManager.getReceivedRequests()) endpoints.add(request.getEndpoint());
        return endpoints;
    }

    /** The main thread does not answer while an activity is in the foreground, until done (at most 10 s). */
    private static void hangTheMainThreadUntil(BooleanSupplier done) throws InterruptedException {
        AppInstabug.initInstabug();
        CrashReporting.a(Feature.State.ENABLED);
        Robolectric.buildActivity(Activity.class).setup();
        // Sleeping on the test thread is what keeps the main looper from answering. The loop exits
        // as soon as the condition holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
    }

    @After
    public void liftServerLimit() {
        // Resets the stub's limit and calls Instabug.f() so the next test starts from the same
        // state.
        NetworkManager.setServerRateLimit(0);
        Instabug.f();
    }

    @Test
    public void detectsAHangAndSendsItWithItsLogs() throws Exception {
        // Counts the earlier requests so only this test's requests are checked.
        int before = NetworkManager.getReceivedRequests().size();
        // Waits for two new requests, the hang and then its logs, and for the cache to empty once
        // they are sent.
        hangTheMainThreadUntil(() -> NetworkManager.getReceivedRequests().size() >= before + 2
                && FatalHangsModule.instance.getCacheManager().getAll(Instabug.getApplicationContext()).isEmpty());

        List<String> sent = endpoints().subList(before, endpoints().size());
        assertEquals("/crashes/fatal_hangs", sent.get(0));
        // The logs path carries an id of hex digits and dashes between the fixed segments.
        assertTrue(sent.get(1), sent.get(1).matches("/crashes/fatal_hangs/[0-9a-f-]+/logs"));
        assertTrue(FatalHangsModule.instance.getCacheManager().getAll(Instabug.getApplicationContext()).isEmpty());
    }

    @Test
    public void aRateLimitedHangStaysCachedAndLaterSyncsWait() throws Exception {
        // Makes the stub answer with a limit of 60, which the helper waits to see reflected in the
        // settings.
        NetworkManager.setServerRateLimit(60);
        hangTheMainThreadUntil(() -> CrashRateLimitSettings.getInstance().isRateLimited());

        // The hang that wasn't accepted must still be the only one in the cache.
        assertEquals(1, FatalHangsModule.instance.getCacheManager().getAll(Instabug.getApplicationContext()).size());
        assertTrue(CrashRateLimitSettings.getInstance().isRateLimited());
    }

    @Test
    public void turningCrashReportingOffClearsTheCachedHangs() throws Exception {
        AppInstabug.initInstabug();
        CrashReporting.a(Feature.State.ENABLED);
        // Lets the work queued by enabling finish before the hang is inserted directly into the
        // cache.
        AppInstabug.drain(FatalHangsModule.instance.getExecutor());
        FatalHangsModule.instance.getCacheManager().insert(new FatalHang(1, 1000, 2500, "main"), Instabug.getApplicationContext());

        CrashReporting.a(Feature.State.DISABLED);
        // Clearing runs on the module's executor, so the test waits for it before checking.
        AppInstabug.drain(FatalHangsModule.instance.getExecutor());

        assertTrue(FatalHangsModule.instance.getCacheManager().getAll(Instabug.getApplicationContext()).isEmpty());
    }
}
