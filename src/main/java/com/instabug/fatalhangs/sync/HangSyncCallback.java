/*
 * Receives the result of sending one fatal hang to the server and updates the hang and the
 * manager. On success it lifts the crash rate limit, stores the id the server returned, moves the
 * hang to sync state 2, saves it through the manager's cache and notifies the manager. On failure
 * it passes rate-limit errors to the manager and logs any other error, then clears the shared
 * in-flight reference.
 */
package com.instabug.fatalhangs.sync;

import com.instabug.crash.settings.CrashRateLimitSettings;
import com.instabug.fatalhangs.model.FatalHang;
import com.instabug.library.networkv2.RateLimitedException;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.util.InstabugSDKLogger;

import kotlin.jvm.internal.Ref;

public final class HangSyncCallback implements Request.Callbacks {
    final FatalHang hang;
    final FatalHangsSyncManager syncManager;
    /**
     * Mutable holder shared with the caller; only the failure path resets it to null.
     */
    final Ref.ObjectRef inFlight;

    HangSyncCallback(FatalHang hang, FatalHangsSyncManager syncManager, Ref.ObjectRef inFlight) {
        this.hang = hang;
        this.syncManager = syncManager;
        this.inFlight = inFlight;
    }

    @Override
    public void onFailed(Object o) {
        handleError((Throwable) o);
    }

    @Override
    public void onSucceeded(Object o) {
        handleSuccess((String) o);
    }

    public void handleSuccess(String id) {
        // A limit of 0 clears any earlier rate limit, because a send has just gone through.
        CrashRateLimitSettings.getInstance().setLimitedUntil(0);
        FatalHang fatalHang = hang;
        fatalHang.setId(id);
        fatalHang.setSyncState(2);
        // The id and the new state are saved before the manager is told, so the manager sees the
        // updated hang.
        FatalHangsSyncManager.getCacheManager(syncManager).update(hang);
        FatalHangsSyncManager.onHangSent(syncManager, hang);
    }

    public void handleError(Throwable error) {
        if (error instanceof RateLimitedException) {
            FatalHangsSyncManager.handleRateLimit(syncManager, hang, (RateLimitedException) error);
        } else {
            InstabugSDKLogger.logError("FatalHangsSyncManager", "Failed to send fatal hang", error);
        }

        // This runs for both kinds of error, while the success path leaves the reference
        // unchanged.
        inFlight.element = null;
    }
}
