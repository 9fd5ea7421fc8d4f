/*
 * Declares the data-access contract for cached APM sessions: inserting or saving rows, counting
 * them under an integer condition, bulk status updates, deletion by display state, lookups by id,
 * and converting a core Session into a SessionCacheModel.
 */
package com.instabug.apm.cache.handler.session;

import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.library.model.common.Session;

import java.util.List;

public interface SessionDao {
    int insertSession(String id, long timestamp, int displayState);

    int saveSession(SessionCacheModel session);

    int countSessions(int condition);

    void updateSessionStatus(List<String> sessionIds, int newStatus);

    List<SessionCacheModel> getAllSessions();

    void deleteSession(int displayState);

    SessionCacheModel getLatestSession(String id);

    SessionCacheModel getSessionById(String id);

    SessionCacheModel convertSession(Session session);
}
