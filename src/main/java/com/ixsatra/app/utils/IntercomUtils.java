package com.ixsatra.app.utils;

import android.app.Application;

import com.ixsatra.app.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import io.intercom.android.sdk.Intercom;

/**
 * In-app messaging: started with the application, signed in with the user's uuid, told the user's
 * settings, features and company after each sync, signed out when settings are incomplete.
 */
public final class IntercomUtils
{
    public static final IntercomUtils INSTANCE = new IntercomUtils();

    private IntercomUtils()
    {
    }

    public void initialize(Application application)
    {
        Intercom.initialize(application, application.getString(R.string.intercom_api_key), application.getString(R.string.intercom_app_id));
    }

    public void login(String userUuid)
    {
        if (userUuid != null)
        {
            Intercom.client().loginIdentifiedUser(userUuid);
        }
    }

    public void updateUser(JSONObject userSettings, JSONObject features, JSONObject company)
    {
        final Map<String, Object> attributes = new HashMap<>();
        attributes.put("user_settings", userSettings != null ? userSettings.toString() : null);
        attributes.put("features", features != null ? features.toString() : null);
        attributes.put("company", company != null ? company.toString() : null);
        Intercom.client().updateUser(attributes);
    }

    public void logout()
    {
        Intercom.client().logout();
    }
}
