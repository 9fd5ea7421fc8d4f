/*
 * Process-wide holder for logging settings. The constructor loads any JSON saved through
 * SettingsManager. updateSettings replaces the in-memory value, saves or clears the saved text,
 * and passes the new level to a DataRetentionResolverListener. Saved settings are read only at
 * construction, and getSettings returns the field as it is.
 */
package com.instabug.library.internal.resolver;

import com.instabug.library.model.LoggingSettings;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.InstabugSDKLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsResolver {
    private static SettingsResolver instance = null;
    private ResolverListener listener;
    private volatile LoggingSettings settings;

    private SettingsResolver() {
        initListener();
        loadCachedSettings();
    }

    public static synchronized SettingsResolver getInstance() {
        SettingsResolver settingsResolver;
        synchronized (SettingsResolver.class) {
            if (instance == null) {
                instance = new SettingsResolver();
            }
            settingsResolver = instance;
        }
        return settingsResolver;
    }

    private LoggingSettings parseSettings(JSONObject jsonObject) throws JSONException {
        LoggingSettings parsed = new LoggingSettings();
        parsed.fromJsonObject(jsonObject);
        return parsed;
    }

    private void notifyListener(int level) {
        // The constructor already sets listener, so this only matters if it is ever null.
        if (this.listener == null) {
            initListener();
        }
        this.listener.onResolved(level);
    }

    private void loadCachedSettings() {
        try {
            // A parse failure is logged and leaves settings null.
            if (this.settings == null) {
                String cached = SettingsManager.getInstance().getLoggingSettings();
                if (cached != null) {
                    LoggingSettings loaded = new LoggingSettings();
                    loaded.fromJsonString(cached);
                    this.settings = loaded;
                }
            }
        } catch (Exception e) {
            InstabugSDKLogger.logError("IBG-Core", e.toString(), e);
        }
    }

    private void initListener() {
        this.listener = new DataRetentionResolverListener(this);
    }

    public LoggingSettings getSettings() {
        return this.settings;
    }

    public void updateSettings(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            // A null object resets to default LoggingSettings, reports level 0 to the listener,
            // and only then clears the saved text.
            this.settings = new LoggingSettings();
            notifyListener(0);
            SettingsManager.getInstance().setLoggingSettings(null);
            return;
        }
        this.settings = parseSettings(jsonObject);
        SettingsManager.getInstance().setLoggingSettings(jsonObject.toString());
        LoggingSettings current = this.settings;
        // Unlike the null path, here the text is saved before the level is reported.
        if (current != null) {
            notifyListener(current.getLevel());
        }
    }
}
