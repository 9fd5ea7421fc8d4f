package com.instabug.library.networkv2;

/** Stand-in for the bug-reporting SDK's core: the server's answer that a request type is limited. */
public class RateLimitedException extends Exception {
    private final int period;

    public RateLimitedException(int periodSeconds) {
        super("Rate limited for " + periodSeconds + " s");
        this.period = periodSeconds;
    }

    public int getPeriod() {
        return period;
    }
}
