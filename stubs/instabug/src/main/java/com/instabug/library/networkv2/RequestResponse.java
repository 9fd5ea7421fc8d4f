package com.instabug.library.networkv2;

/** Stand-in for the bug-reporting SDK's core: a response of the SDK's server. */
public class RequestResponse {
    private final int responseCode;
    private final String responseBody;

    public RequestResponse(int responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
