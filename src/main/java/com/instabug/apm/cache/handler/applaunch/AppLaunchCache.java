/*
 * Declares the operations on stored app launch records: insert or upsert a record, list, count or
 * delete records matched by a query string, and delete those older than a timestamp.
 */
package com.instabug.apm.cache.handler.applaunch;

import com.instabug.apm.cache.model.AppLaunchRecord;

import java.util.List;

public interface AppLaunchCache {
    void deleteByName(String query);

    void clear();

    int countLaunches(String query, long sessionStartTime);

    void deleteOlderThan(long timeStamp);

    long upsertLaunch(String query, AppLaunchRecord data);

    void insertLaunch(AppLaunchRecord data);

    List getLaunches(String query);
}
