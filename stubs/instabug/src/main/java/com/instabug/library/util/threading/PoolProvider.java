package com.instabug.library.util.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for the bug-reporting SDK's core: its background pool and the main thread. */
public class PoolProvider {
    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void execute(Runnable runnable) {
        background.execute(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    public static void u(Runnable runnable) {
        runInBackground(runnable);
    }

    public static void postIOTask(Runnable runnable) {
        io.execute(runnable);
    }

    public static void postMainThreadTask(Runnable runnable) {
        main.post(runnable);
    }

    /** Runs at once when already on the main thread, else posts to it. */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else main.post(runnable);
    }

    public static void w(Runnable runnable) {
        runOnMainThread(runnable);
    }
}
