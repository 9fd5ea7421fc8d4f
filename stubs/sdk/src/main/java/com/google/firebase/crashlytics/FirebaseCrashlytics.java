package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the crash-reporting service client (the served library needs an initialized
 * FirebaseApp with the project's keys, which this build does not have). It keeps what the app
 * reports in memory: the log lines, the recorded throwables and the user id. Only the members the
 * app calls.
 */
public class FirebaseCrashlytics
{
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public final List<String> logs = new ArrayList<>();
    public final List<Throwable> exceptions = new ArrayList<>();
    public String userId;
    public boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance()
    {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled)
    {
        collectionEnabled = enabled;
    }

    public synchronized void log(String message)
    {
        logs.add(message);
    }

    public synchronized void recordException(Throwable throwable)
    {
        exceptions.add(throwable);
    }

    public void setUserId(String id)
    {
        userId = id;
    }
}
