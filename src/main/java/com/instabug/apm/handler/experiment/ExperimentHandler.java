/*
 * Contract for per-session experiment data: read by session, delete by session, or clear all.
 */
package com.instabug.apm.handler.experiment;

import java.util.List;

public interface ExperimentHandler {

    void clear();

    void deleteSession(String sessionId);

    List getExperiments(String sessionId);
}
