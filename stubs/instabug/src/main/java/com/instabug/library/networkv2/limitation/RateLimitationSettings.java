package com.instabug.library.networkv2.limitation;

/** Stand-in for the bug-reporting SDK's core: the settings a rate-limited request type keeps. */
public interface RateLimitationSettings {
    void setLastRequestStartedAt(long timeStamp);

    void setLimitedUntil(int periodSeconds);

    boolean isRateLimited();
}
