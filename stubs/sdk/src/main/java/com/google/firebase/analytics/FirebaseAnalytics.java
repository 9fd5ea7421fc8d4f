package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service client (the served library needs an initialized FirebaseApp
 * with the project's keys). It keeps the logged events (name and parameters) and the user id in
 * memory. Only the members the app calls.
 */
public class FirebaseAnalytics
{
    public static final class Event
    {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params)
        {
            this.name = name;
            this.params = params;
        }
    }

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public final List<Event> events = new ArrayList<>();
    public String userId;

    public static FirebaseAnalytics getInstance(Context context)
    {
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params)
    {
        events.add(new Event(name, params));
    }

    public void setUserId(String id)
    {
        userId = id;
    }
}
