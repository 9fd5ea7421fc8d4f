/*
 * Handles the reply to the logs request for a fatal hang. On success it moves the hang to sync
 * state 3, saves it through the manager's cache and notifies the manager. A failure is only
 * logged, so the hang keeps its earlier state.
 */
package com.instabug.fatalhangs.sync;

import com.instabug.fatalhangs.model.FatalHang;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.util.InstabugSDKLogger;

public final class LogsSyncCallback implements Request.Callbacks {
    final FatalHang hang;
    final FatalHangsSyncManager syncManager;

    LogsSyncCallback(FatalHang hang, FatalHangsSyncManager syncManager) {
        this.hang = hang;
        this.syncManager = syncManager;
    }

    @Override
    public void onFailed(Object o) {
        handleError((Throwable) o);
    }

    @Override
    public void onSucceeded(Object o) {
        handleResponse((RequestResponse) o);
    }

    /**
     * The response body is never read, so any success counts.
     */
    public void handleResponse(RequestResponse response) {
        hang.setSyncState(3);
        FatalHangsSyncManager.getCacheManager(syncManager).update(hang);
        FatalHangsSyncManager.onLogsSent(syncManager, hang);
    }

    public void handleError(Throwable error) {
        InstabugSDKLogger.logError("FatalHangsSyncManager", "Failed to send Fatal hang logs request", error);
    }
}
