package com.instabug.fatalhangs.di;

import android.content.Context;

import com.instabug.fatalhangs.FatalHangDetector;
import com.instabug.fatalhangs.cache.FatalHangsCacheManager;
import com.instabug.fatalhangs.model.FatalHang;
import com.instabug.fatalhangs.sync.FatalHangsSyncManager;
import com.instabug.library.Instabug;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Stand-in for the bug-reporting SDK's core: the fatal hangs parts, made once. */
public final class FatalHangsModule {
    public static final FatalHangsModule instance = new FatalHangsModule();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final FatalHangsCacheManager cacheManager = new FatalHangsCacheManager();
    private final FatalHangsSyncManager syncManager = new FatalHangsSyncManager();

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public FatalHangsCacheManager getCacheManager() {
        return cacheManager;
    }

    public FatalHangsSyncManager getSyncManager() {
        return syncManager;
    }

    public Context getContext() {
        return Instabug.getApplicationContext();
    }

    public Thread createFatalHangDetectorThread(Function1<FatalHang, Unit> callback) {
        return new FatalHangDetector(callback);
    }
}
