package com.instabug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.instabug.bug.BugReporting;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.ui.onboarding.WelcomeMessage;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helper: the app's Instabug start (FAApplication.initInstabug's chain) and waits for the SDK's threads. */
public final class AppInstabug {
    private AppInstabug() {
    }

    /** What FAApplication.initInstabug calls when the server flag "instabug" is on. */
    public static Application initInstabug() {
        Application app = RuntimeEnvironment.getApplication();
        new Instabug.Builder(app, "token").o(InstabugInvocationEvent.SCREENSHOT).j();
        Instabug.x(WelcomeMessage.State.DISABLED);
        BugReporting.a(0, 1);
        com.instabug.crash.CrashReporting.a(Feature.State.DISABLED);
        return app;
    }

    /** Waits until the executor has run what was handed to it before. */
    public static void drain(Executor executor) throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        executor.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
    }

    /** Runs the main looper and waits (up to 10 s) until the condition holds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
