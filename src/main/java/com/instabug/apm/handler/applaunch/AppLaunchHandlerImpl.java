/*
 * Persists app launch records through an AppLaunchCache and keeps per-session state in a
 * SessionStateStore; both, along with configuration, are taken from ServiceLocator at
 * construction. Reads, updates and deletions delegate straight to the cache. Insertion is the one
 * composite path. After a successful upsert it updates the session store with the launch count
 * capped by the configured per-session limit, then prunes launches using the configured cleanup
 * threshold.
 */
package com.instabug.apm.handler.applaunch;

import com.instabug.apm.cache.handler.applaunch.AppLaunchCache;
import com.instabug.apm.cache.handler.session.SessionStateStore;
import com.instabug.apm.cache.model.AppLaunchRecord;
import com.instabug.apm.configuration.ApmConfigurationProvider;
import com.instabug.apm.di.ServiceLocator;

import java.util.List;

public class AppLaunchHandlerImpl implements AppLaunchHandler {

    private AppLaunchCache appLaunchCache;
    private SessionStateStore sessionCache;
    private ApmConfigurationProvider configurations;

    public AppLaunchHandlerImpl() {
        this.appLaunchCache = ServiceLocator.getAppLaunchCache();
        this.sessionCache = ServiceLocator.getSessionStateStore();
        this.configurations = ServiceLocator.getApmConfiguration();
    }

    private int countAppLaunches(String sessionId, long upperLimit) {
        return appLaunchCache.countLaunches(sessionId, upperLimit);
    }

    @Override
    public void clear() {
        appLaunchCache.clear();
        // The session store may be null; launches are cleared either way, and the store is flushed
        // only when present.
        if (sessionCache != null) {
            sessionCache.flush();
        }
    }

    @Override
    public void deleteSession(String sessionId) {
        appLaunchCache.deleteByName(sessionId);
    }

    public void deleteOlderThan(long timestamp) {
        appLaunchCache.deleteOlderThan(timestamp);
    }

    @Override
    public List getAppLaunches(String sessionId) {
        return appLaunchCache.getLaunches(sessionId);
    }

    @Override
    public void updateAppLaunch(AppLaunchRecord appLaunch) {
        appLaunchCache.insertLaunch(appLaunch);
    }

    @Override
    public long insertAppLaunch(String sessionId, AppLaunchRecord appLaunch) {
        long appLaunchId = appLaunchCache.upsertLaunch(sessionId, appLaunch);
        // A result of -1 from upsertLaunch marks a failed write; then no session update or cleanup
        // runs and -1 is returned unchanged.
        if (appLaunchId != -1) {
            if (sessionCache != null) {
                sessionCache.setBatteryLevel(sessionId, 1);
                // The per-session limit is passed as the upper limit for counting; a count of 0
                // leaves setForegroundState uncalled, while a count of 3 is written for this
                // session.
                int appLaunchesCount = countAppLaunches(sessionId, configurations.getAppLaunchesLimitPerSession());
                if (appLaunchesCount > 0) {
                    sessionCache.setForegroundState(sessionId, appLaunchesCount);
                }
            }
            // cleanup old app launch
            deleteOlderThan(configurations.getAppLaunchesCleanupThreshold());
        }
        // Callers can detect failure by comparing this id with -1.
        return appLaunchId;
    }
}
