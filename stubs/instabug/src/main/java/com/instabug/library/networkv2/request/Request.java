package com.instabug.library.networkv2.request;

import org.json.JSONObject;

/** Stand-in for the bug-reporting SDK's core: a request to the SDK's server. */
public class Request {
    private final String endpoint;
    private final JSONObject body;

    public interface Callbacks {
        void onSucceeded(Object response);

        void onFailed(Object error);
    }

    public Request(String endpoint, JSONObject body) {
        this.endpoint = endpoint;
        this.body = body;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public JSONObject getBody() {
        return body;
    }
}
