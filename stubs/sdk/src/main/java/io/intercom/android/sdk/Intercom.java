package io.intercom.android.sdk;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-app messaging SDK (the served AAR needs UI libraries that are not served
 * here). It keeps the signed-in user and the attributes the app sends. Only the members the app
 * calls.
 */
public class Intercom
{
    private static Intercom client;

    public final String apiKey;
    public final String appId;
    public String userId;
    public final Map<String, Object> attributes = new HashMap<>();

    private Intercom(String apiKey, String appId)
    {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId)
    {
        if (client == null)
        {
            client = new Intercom(apiKey, appId);
        }
    }

    public static synchronized Intercom client()
    {
        if (client == null)
        {
            throw new IllegalStateException("Intercom not initialized");
        }
        return client;
    }

    public void loginIdentifiedUser(String userId)
    {
        this.userId = userId;
    }

    public void updateUser(Map<String, Object> userAttributes)
    {
        attributes.putAll(userAttributes);
    }

    public void logout()
    {
        userId = null;
        attributes.clear();
    }
}
