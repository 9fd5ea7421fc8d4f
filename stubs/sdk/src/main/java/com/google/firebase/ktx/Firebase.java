package com.google.firebase.ktx;

/**
 * Stand-in: the receiver of the analytics accessor (AnalyticsKt.getAnalytics).
 */
public final class Firebase
{
    public static final Firebase INSTANCE = new Firebase();

    private Firebase()
    {
    }
}
