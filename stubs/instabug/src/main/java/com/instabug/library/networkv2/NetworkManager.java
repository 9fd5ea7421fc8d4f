package com.instabug.library.networkv2;

import com.instabug.library.networkv2.request.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the bug-reporting SDK's core: its network layer, answered by a small replacement of
 * the SDK's server that keeps what it receives. A report request ("/crashes/...", "/terminations")
 * gets a new id; while the server limits a request type it answers with RateLimitedException.
 */
public class NetworkManager {
    private static final List<Request> received = new ArrayList<>();
    private static volatile int limitedForSeconds;

    public void doRequest(Request request, Request.Callbacks callbacks) {
        if (limitedForSeconds > 0) {
            callbacks.onFailed(new RateLimitedException(limitedForSeconds));
            return;
        }
        synchronized (received) {
            received.add(request);
        }
        if (request.getEndpoint().endsWith("/logs")) {
            callbacks.onSucceeded(new RequestResponse(200, "{}"));
        } else {
            callbacks.onSucceeded(UUID.randomUUID().toString());
        }
    }

    /** What the server received, oldest first. */
    public static List<Request> getReceivedRequests() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The server limits every request type for this many seconds (0 lifts the limit). */
    public static void setServerRateLimit(int seconds) {
        limitedForSeconds = seconds;
    }
}
