/*
 * Contract for per-session app launch records: insert returning an id, update, lookup by session,
 * per-session deletion and a full clear.
 */
package com.instabug.apm.handler.applaunch;

import com.instabug.apm.cache.model.AppLaunchRecord;

import java.util.List;

public interface AppLaunchHandler {

    void clear();

    void deleteSession(String sessionId);

    List getAppLaunches(String sessionId);

    void updateAppLaunch(AppLaunchRecord appLaunch);

    long insertAppLaunch(String sessionId, AppLaunchRecord appLaunch);

}
