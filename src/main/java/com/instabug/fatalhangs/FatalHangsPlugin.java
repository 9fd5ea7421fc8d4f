/*
 * Runs a fatal-hang detector thread while the feature is enabled and activities are started,
 * caches each hang it reports and syncs cached hangs. start subscribes to SDK core events on the
 * module executor. A features event with value fetched or updated starts detection, or, when the
 * feature is off, stops it and deletes cached hangs. A network activated event triggers a sync on
 * the executor. wake and sleep start and stop the detector, stop disposes the subscription, and
 * syncs are serialized on a shared lock.
 */
package com.instabug.fatalhangs;

import android.content.Context;

import com.instabug.fatalhangs.di.FatalHangsModule;
import com.instabug.fatalhangs.model.FatalHang;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.eventbus.coreeventbus.SDKCoreEvent;
import com.instabug.library.core.eventbus.coreeventbus.SDKCoreEventSubscriber;
import com.instabug.library.core.plugin.Plugin;
import com.instabug.library.util.InstabugSDKLogger;

import java.util.concurrent.ThreadPoolExecutor;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Responsible for fatal hangs detection and reporting lifecycle.
 */
public final class FatalHangsPlugin extends Plugin {

    public static final Companion Companion;
    private static final String TAG = "FatalHangsPlugin";
    /**
     * Set by subscribeOnSDKEvents; null before start's task runs and after stop.
     */
    private Disposable disposable;
    /**
     * Non-null while a detector runs, which keeps startFatalHangsDetectionIfPossible from starting
     * a second thread.
     */
    private Thread fatalHangDetectorThread;
    /**
     * Bound once in the constructor and handed to each new detector thread.
     */
    private final Function1<FatalHang, Unit> onFatalHangDetectedCallback;

    public static final class Companion {

        private Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        Companion unused = new Companion((DefaultConstructorMarker) null);
        Companion = unused;
    }

    public FatalHangsPlugin() {
        super();
        this.onFatalHangDetectedCallback = this::onFatalHangDetected;
    }

    private final void clearCachedFatalHangs() {
        ThreadPoolExecutor threadPoolExecutor = FatalHangsModule.instance.getExecutor();
        // Without an executor, cached hangs are left in place.
        if (threadPoolExecutor != null) {
            threadPoolExecutor.execute(FatalHangsPlugin::deleteCachedFatalHangs);
        }
    }

    private static final void deleteCachedFatalHangs() {
        FatalHangsModule module = FatalHangsModule.instance;
        module.getCacheManager().deleteAll(module.getContext());
    }

    private final boolean hasStartedActivities() {
        return InstabugCore.getStartedActivitiesCount() > 0;
    }

    private final Unit onFatalHangDetected(FatalHang fatalHang) {
        // The hang is stored before syncing, so it stays cached even when syncFatalHangs skips the
        // sync because the feature is off.
        FatalHangsModule.instance.getCacheManager().insert(fatalHang, Instabug.getApplicationContext());
        this.syncFatalHangs();
        return Unit.INSTANCE;
    }

    private final void startFatalHangsDetectionIfPossible() {
        // All three must hold: feature enabled, no detector running and at least one started
        // activity; e.g. with zero started activities the call returns without creating a thread.
        if (this.isFeatureEnabled() && this.fatalHangDetectorThread == null && this.hasStartedActivities()) {
            Thread thread = FatalHangsModule.instance.createFatalHangDetectorThread(this.onFatalHangDetectedCallback);
            thread.start();
            this.fatalHangDetectorThread = thread;
        }
    }

    private final void stopFatalHangsDetection() {
        Thread thread = this.fatalHangDetectorThread;
        if (thread != null) {
            // Interrupting only signals the thread; the field is cleared either way so a later
            // wake can start a new detector.
            thread.interrupt();
        }
        this.fatalHangDetectorThread = null;
    }

    private final void subscribeOnSDKEvents() {
        // Each event goes to handleSDKCoreEvent with this plugin passed in explicitly.
        this.disposable = SDKCoreEventSubscriber.subscribe(
                event -> handleSDKCoreEvent(this, event));
    }

    private static final void handleSDKCoreEvent(com.instabug.fatalhangs.FatalHangsPlugin fatalHangsPlugin, SDKCoreEvent event) {
        String name = event.getType();
        if (Intrinsics.areEqual(name, "features")) {
            InstabugSDKLogger.log("FatalHangsPlugin", "FEATURE event with value " + event.getValue() + " received");
            // Only fetched and updated re-evaluate the feature; other features values are ignored.
            if (Intrinsics.areEqual(event.getValue(), "fetched") || Intrinsics.areEqual(event.getValue(), "updated")) {
                if (fatalHangsPlugin.isFeatureEnabled()) {
                    fatalHangsPlugin.startFatalHangsDetectionIfPossible();
                    return;
                } else {
                    fatalHangsPlugin.stopFatalHangsDetection();
                    fatalHangsPlugin.clearCachedFatalHangs();
                    return;
                }
            } else {
                return;
            }
        } else if (Intrinsics.areEqual(name, "network") && Intrinsics.areEqual(event.getValue(), "activated")) {
            // The sync runs on the executor rather than the event thread and is skipped when no
            // executor exists.
            ThreadPoolExecutor threadPoolExecutor = FatalHangsModule.instance.getExecutor();
            if (threadPoolExecutor != null) {
                threadPoolExecutor.execute(() -> onNetworkActivated(fatalHangsPlugin));
                return;
            }
            return;
        } else {
            return;
        }
    }

    private static final void onNetworkActivated(com.instabug.fatalhangs.FatalHangsPlugin fatalHangsPlugin) {
        fatalHangsPlugin.syncFatalHangs();
    }

    private final void syncFatalHangs() {
        // String literals are interned, so every plugin instance shares this lock and syncs never
        // overlap.
        Object localLock = "FatalHangsPlugin";
        synchronized (localLock) {
            if (isFeatureEnabled()) {
                FatalHangsModule.instance.getSyncManager().sync();
            }
            Unit unit = Unit.INSTANCE;
        }
    }

    @Override
    public boolean isFeatureEnabled() {
        // Requires crash reporting to be enabled and fatal hangs to be available.
        return InstabugCore.isFeatureEnabled(Feature.CRASH_REPORTING) && InstabugCore.isFeatureAvailable(Feature.FATAL_HANGS);
    }

    @Override
    public void sleep() {
        // Only the detector stops; the event subscription stays active.
        stopFatalHangsDetection();
    }

    @Override
    public void start(Context context) {
        ThreadPoolExecutor threadPoolExecutor = FatalHangsModule.instance.getExecutor();
        if (threadPoolExecutor != null) {
            // Subscription happens asynchronously; with no executor the plugin never subscribes to
            // events.
            threadPoolExecutor.execute(() -> startSubscription(this));
        }
    }

    private static final void startSubscription(com.instabug.fatalhangs.FatalHangsPlugin fatalHangsPlugin) {
        fatalHangsPlugin.subscribeOnSDKEvents();
    }

    @Override
    public void stop() {
        Disposable disposable2 = this.disposable;
        if (disposable2 != null) {
            disposable2.dispose();
            // Cleared so that calling stop again does nothing.
            this.disposable = null;
        }
    }

    @Override
    public void wake() {
        // A wake while a detector is already running changes nothing.
        startFatalHangsDetectionIfPossible();
    }

    @Override
    public long getLastActivityTime() {
        // Always -1, so this plugin reports no last activity time.
        return -1;
    }
}
