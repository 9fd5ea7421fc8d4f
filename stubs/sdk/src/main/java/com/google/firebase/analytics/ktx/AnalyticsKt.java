package com.google.firebase.analytics.ktx;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.ktx.Firebase;

/**
 * Stand-in: hands out the one analytics client of the process.
 */
public final class AnalyticsKt
{
    public static FirebaseAnalytics getAnalytics(Firebase firebase)
    {
        return FirebaseAnalytics.getInstance(null);
    }
}
