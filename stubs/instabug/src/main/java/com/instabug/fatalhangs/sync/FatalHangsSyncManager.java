package com.instabug.fatalhangs.sync;

import com.instabug.crash.settings.CrashRateLimitSettings;
import com.instabug.fatalhangs.cache.FatalHangsCacheManager;
import com.instabug.fatalhangs.di.FatalHangsModule;
import com.instabug.fatalhangs.model.FatalHang;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.RateLimitedException;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.util.InstabugSDKLogger;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Ref;

/**
 * Stand-in for the bug-reporting SDK's core: sends the cached fatal hangs (HangSyncCallback), then
 * each one's logs (LogsSyncCallback), and drops a hang once both are sent. Nothing is sent while the
 * crash requests are rate-limited; a rate-limited answer stores the server's period.
 */
public class FatalHangsSyncManager {
    private final Ref.ObjectRef<FatalHang> inFlight = new Ref.ObjectRef<>();

    static FatalHangsCacheManager getCacheManager(FatalHangsSyncManager manager) {
        return FatalHangsModule.instance.getCacheManager();
    }

    public synchronized void sync() {
        if (CrashRateLimitSettings.getInstance().isRateLimited()) {
            InstabugSDKLogger.log("FatalHangsSyncManager", "Fatal hangs sync is rate limited");
            return;
        }
        NetworkManager networkManager = NetworkManagerProvider.INSTANCE.invoke();
        for (FatalHang hang : getCacheManager(this).getAll(FatalHangsModule.instance.getContext())) {
            if (hang.getSyncState() == 1) {
                inFlight.element = hang;
                CrashRateLimitSettings.getInstance().setLastRequestStartedAt(System.currentTimeMillis());
                networkManager.doRequest(new Request("/crashes/fatal_hangs", json(hang)), new HangSyncCallback(hang, this, inFlight));
            } else if (hang.getSyncState() == 2) {
                sendLogs(hang);
            }
        }
    }

    private static JSONObject json(FatalHang hang) {
        try {
            return hang.toJson();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void sendLogs(FatalHang hang) {
        NetworkManagerProvider.INSTANCE.invoke().doRequest(new Request("/crashes/fatal_hangs/" + hang.getId() + "/logs", json(hang)),
                new LogsSyncCallback(hang, this));
    }

    static void onHangSent(FatalHangsSyncManager manager, FatalHang hang) {
        manager.sendLogs(hang);
    }

    static void onLogsSent(FatalHangsSyncManager manager, FatalHang hang) {
        getCacheManager(manager).delete(hang);
        manager.inFlight.element = null;
    }

    static void handleRateLimit(FatalHangsSyncManager manager, FatalHang hang, RateLimitedException exception) {
        CrashRateLimitSettings.getInstance().setLimitedUntil(exception.getPeriod());
        InstabugSDKLogger.log("FatalHangsSyncManager", "Fatal hangs rate limited; hang " + hang.getLocalId() + " kept for later");
    }
}
