package com.instabug.featuresrequest.network.timelinerepository;

/** Stand-in for the bug-reporting SDK's core: the answer of a feature-request service call. */
public interface RequestCallback<T> {
    void onSuccess(T response);

    void onError(Throwable throwable);
}
