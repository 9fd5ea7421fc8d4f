package com.instabug.fatalhangs;

import android.os.Handler;
import android.os.Looper;

import com.instabug.fatalhangs.model.FatalHang;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the bug-reporting SDK's core: the fatal hang detector. Every interval it asks the main
 * thread to reset the state; when the main thread has not answered for the threshold, the hang is
 * handed to the callback once, until the main thread answers again.
 */
public final class FatalHangDetector extends Thread {
    static final long INTERVAL = 500;
    static final long THRESHOLD = 2000;
    private final Function1<FatalHang, Unit> callback;
    private final FatalHangsState state = new FatalHangsState();
    private final StateResetter resetter = new StateResetter(state);
    private final Handler mainHandler = new HandlerProvider(Looper.getMainLooper()).invoke();
    private final AtomicBoolean posted = new AtomicBoolean();

    public FatalHangDetector(Function1<FatalHang, Unit> callback) {
        super("instabug-fatal-hang-detector");
        this.callback = callback;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            if (posted.compareAndSet(false, true)) {
                mainHandler.post(() -> {
                    resetter.invoke();
                    posted.set(false);
                });
            }
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            long elapsed = FatalHangsState.getElapsedTime(state).addAndGet(INTERVAL);
            if (elapsed >= THRESHOLD && FatalHangsState.getHangReported(state).compareAndSet(false, true)) {
                callback.invoke(new FatalHang(System.nanoTime(), System.currentTimeMillis(), elapsed, mainThreadStack()));
            }
        }
    }

    private static String mainThreadStack() {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
            builder.append(element).append('\n');
        }
        return builder.toString();
    }
}
