/*
 * Process-wide holder for non-fatals settings. updateSettings parses a JSON object into the
 * volatile field and saves its text through SettingsManager. getSettings reloads from that saved
 * text on every call and falls back to the in-memory value when nothing is saved or parsing fails.
 */
package com.instabug.library.internal.resolver;

import com.instabug.library.diagnostics.nonfatals.settings.NonFatalsSettings;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.InstabugSDKLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class NonFatalsSettingsResolver {
    private static NonFatalsSettingsResolver instance = null;
    private volatile NonFatalsSettings settings;

    private NonFatalsSettings parseSettings(JSONObject jsonObject) throws JSONException {
        NonFatalsSettings parsed = new NonFatalsSettings();
        parsed.fromJsonObject(jsonObject);
        return parsed;
    }

    /**
     * Creates the single instance lazily, under the class lock.
     */
    public static synchronized NonFatalsSettingsResolver getInstance() {
        NonFatalsSettingsResolver nonFatalsSettingsResolver;
        synchronized (NonFatalsSettingsResolver.class) {
            if (instance == null) {
                instance = new NonFatalsSettingsResolver();
            }
            nonFatalsSettingsResolver = instance;
        }
        return nonFatalsSettingsResolver;
    }

    public NonFatalsSettings getSettings() {
        try {
            String cached = SettingsManager.getInstance().getNonFatalsSettings();
            // Saved text takes priority over memory. When it is null, the field is returned
            // unchanged, and it may itself be null.
            if (cached != null) {
                NonFatalsSettings loaded = new NonFatalsSettings();
                loaded.fromJsonString(cached);
                this.settings = loaded;
            }
            return this.settings;
        } catch (Exception e) {
            InstabugSDKLogger.logError("IBG-Core", "Something went wrong while getting NonFatals settings", e);
            return this.settings;
        }
    }

    public void updateSettings(JSONObject jsonObject) throws JSONException {
        // A null object clears only the in-memory value. The saved text stays, so the next
        // getSettings call reloads it.
        if (jsonObject == null) {
            this.settings = null;
            return;
        }
        this.settings = parseSettings(jsonObject);
        SettingsManager.getInstance().setNonFatalsSettings(jsonObject.toString());
    }
}
