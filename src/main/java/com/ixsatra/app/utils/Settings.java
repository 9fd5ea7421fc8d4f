/*
 * Wraps one process-wide SharedPreferences store, an EncryptedPreferences instance picked in the
 * constructor from a key resource, the device serial or a fallback salt, and exposes typed getters
 * and setters over fixed string keys. Construction then runs two one-time migrations, first from a
 * legacy store opened with a fixed key and then from a plain private preferences file; a marker
 * key in the current store guards each one. Server configuration enters through
 * applyRemoteSettings and applyBusinessFlags, which fan JSON out into individual setters.
 * JSON-valued settings are stored as text and parsed again by their getters, most of which fall
 * back to an empty object or array on bad text. The store field is static, so every Settings
 * instance shares the same data, and one must be constructed before any getter or setter runs.
 */
package com.ixsatra.app.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.tracking.LocationTrackingService;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hirondelle.date4j.DateTime;
import unnamed.EncryptedPreferences;

/**
 * Settings Wrapper
 */
public class Settings {

    /**
     * Null defaults make the matching getters return null when the key is absent, and passing them
     * to a setter removes the key, because SharedPreferences treats putString with null as remove.
     */
    private static final String defaultAuthToken = null;
    private static final String defaultUserUuid = null;
    private static final String defaultUserName = null;
    private static final String defaultApid = null;
    /**
     * Static, so every instance shares the store the first constructor picked. A later constructor
     * keeps it unless the stored custom-salt flag makes it switch to the instance keyed by
     * prefsSecurityKey. It is null until the first construction, so any getter called before then
     * throws NullPointerException.
     */
    private static SharedPreferences preferences;
    /**
     * Written as its toString() text and read back with valueOf in getDisplayCompletedJobs, so
     * those two forms must agree for this constant.
     */
    private static final FAConstants.DISPLAY_COMPLETED_JOBS defaultDisplayCompletedJobs = FAConstants.DISPLAY_COMPLETED_JOBS.ALWAYS;
    private static final String defaultRealName = null;
    private static final String defaultSyncRecordsBackup = null;
    private static final String defaultSyncRecordsDuringSync = null;
    /**
     * Held only in memory: it is static, shared by all instances, never written to the store, and
     * starts as false in each new process.
     */
    private static boolean staticFlag = false;
    private static final Boolean defaultLocationTracking = false;

    /**
     * Used by the instance getDefaultSyncUrl, getOrientation and getAuthUrl, and by the
     * legacy-store fallback in getIntSetting and getLongSetting. It is assigned first so that the
     * migrations at the end of the constructor can already use it.
     */
    private Context context;


    public Settings(Context context) {
        this.context = context;
        String prefsSecurityKey = context.getString(R.string.PREFERENCES_SECURITY_KEY);
        // A blank resource or the literal text "null" is replaced with the fixed salt, so
        // prefsSecurityKey is never null and the equals check further down always has a receiver.
        if (StringUtils.isBlank(prefsSecurityKey) || prefsSecurityKey.equals("null")) {
            prefsSecurityKey = "customSalt";
        }
        String tmpPrefsSecurityKey = null;
        // Only API 26 and above choose a keyed store here. Below that, tmpPrefsSecurityKey stays
        // null and the keyless constructor is used further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This store is opened with prefsSecurityKey only to read the flag. It becomes the
            // active store only when the flag is set; otherwise this instance is dropped.
            EncryptedPreferences encryptedPreferences = new EncryptedPreferences(context, prefsSecurityKey);
            boolean isCustomSalt = encryptedPreferences.getBoolean("preferences_using_custom_salt", false);
            if (isCustomSalt) {
                preferences = encryptedPreferences;
            } else if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    tmpPrefsSecurityKey = Build.getSerial();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed serial read falls back to the salt, which also causes the
                    // custom-salt flag below to be written.
                    tmpPrefsSecurityKey = prefsSecurityKey;
                }
            } else {
                tmpPrefsSecurityKey = prefsSecurityKey;
            }
        }

        // Skipped when the custom-salt branch already picked a store. It is also skipped when an
        // earlier instance set the static field, in which case that earlier store is reused as it
        // is.
        if (preferences == null) {
            // A blank serial, or a null key below API 26, selects the keyless constructor.
            if (StringUtils.isNotBlank(tmpPrefsSecurityKey)) {
                preferences = new EncryptedPreferences(context, tmpPrefsSecurityKey);
            } else {
                preferences = new EncryptedPreferences(context);
            }
        }
        // Remember that the fallback salt (not the device serial) was used
        if (prefsSecurityKey.equals(tmpPrefsSecurityKey)) {
            // Worked case: on API 28 with READ_PHONE_STATE denied, tmpPrefsSecurityKey equals
            // prefsSecurityKey, so the flag is written and the next construction takes the
            // isCustomSalt branch at once. With a readable serial the two keys differ and nothing
            // is written. Below API 26 tmpPrefsSecurityKey is null, so equals is false.
            preferences.edit().putBoolean("preferences_using_custom_salt", true).apply();
        }

        // The legacy migration runs before the plain-file migration. On a first run, a key found
        // in both sources ends up with the plain file's value.
        migrateLegacyPreferences(context, preferences);
        migrateFromPlainPreferences(context, false);

    }

    /**
     * This runs once, until a marker is written. Keys present in the legacy store then replace
     * the same keys in the current store. The legacy store counts as populated only when it
     * holds a user_name other than "none".
     */
    private void migrateLegacyPreferences(Context context, SharedPreferences preferences) {
        // Ends early on a null store or an existing marker. The marker is written even when
        // nothing was copied, so an empty legacy store is not checked again.
        if (preferences == null || preferences.getBoolean("KEY_LEGACY_MIGRATED", false)) {
            return;
        }
        // Opened with the fixed key "unknown", the same store that getIntSetting and
        // getLongSetting fall back to on a type mismatch.
        EncryptedPreferences prefs = new EncryptedPreferences(context, "unknown");
        if (!"none".equals(prefs.getString("user_name", "none"))) {
            // copyPreferences commits synchronously, so the copied values are stored before the
            // marker below is queued with apply.
            copyPreferences(context, prefs, preferences);
        }
        preferences.edit().putBoolean("KEY_LEGACY_MIGRATED", true).apply();
    }

    /**
     * Copies a fixed list of keys from prefs into newPrefs, each only when the source contains it.
     * Keys missing from the source keep their current values in newPrefs, and keys outside the
     * list, such as last_sync_time or the 1_28 upgrade flag, are never copied. Nothing is written
     * when either store is null.
     */
    public static void copyPreferences(Context context, SharedPreferences prefs, SharedPreferences newPrefs) {
        if (prefs == null || newPrefs == null) {
            return;
        }
        // A single editor collects every key, so all copied values are stored together by the one
        // commit at the end.
        SharedPreferences.Editor editor = newPrefs.edit();
        if (prefs.contains("auth_token")) {
            editor.putString("auth_token", prefs.getString("auth_token", defaultAuthToken));
        }
        if (prefs.contains("user_name")) {
            editor.putString("user_name", prefs.getString("user_name", defaultUserName));
        }
        if (prefs.contains("user_uuid")) {
            editor.putString("user_uuid", prefs.getString("user_uuid", defaultUserUuid));
        }
        if (prefs.contains("total_pages")) {
            editor.putInt("total_pages", prefs.getInt("total_pages", 1));
        }
        if (prefs.contains("pages_done")) {
            editor.putInt("pages_done", prefs.getInt("pages_done", 0));
        }
        if (prefs.contains("https")) {
            editor.putBoolean("https", prefs.getBoolean("https", true));
        }
        if (prefs.contains("apid")) {
            editor.putString("apid", prefs.getString("apid", defaultApid));
        }
        if (prefs.contains("is_push_token_sent")) {
            editor.putBoolean("is_push_token_sent", prefs.getBoolean("is_push_token_sent", false));
        }
        if (prefs.contains("default_crew")) {
            editor.putString("default_crew", prefs.getString("default_crew", null));
        }
        if (prefs.contains("job_pre_signature_acceptance_text")) {
            editor.putString("job_pre_signature_acceptance_text", prefs.getString("job_pre_signature_acceptance_text", null));
        }
        if (prefs.contains("job_signature_acceptance_text")) {
            editor.putString("job_signature_acceptance_text", prefs.getString("job_signature_acceptance_text", null));
        }
        if (prefs.contains("quote_pre_signature_acceptance_text")) {
            editor.putString("quote_pre_signature_acceptance_text", prefs.getString("quote_pre_signature_acceptance_text", null));
        }
        if (prefs.contains("quote_signature_acceptance_text")) {
            editor.putString("quote_signature_acceptance_text", prefs.getString("quote_signature_acceptance_text", null));
        }
        if (prefs.contains("location_last_time")) {
            editor.putLong("location_last_time", prefs.getLong("location_last_time", 0));
        }
        if (prefs.contains("tax_rates")) {
            editor.putString("tax_rates", prefs.getString("tax_rates", "{}"));
        }
        if (prefs.contains("tax_system")) {
            editor.putInt("tax_system", prefs.getInt("tax_system", 0));
        }
        if (prefs.contains("entities")) {
            // An empty JSON object's text is the fallback, the same shape resetToDefaults writes
            // through setEntities.
            editor.putString("entities", prefs.getString("entities", Settings.newEntitiesJson().toString()));
        }
        if (prefs.contains("cached_attachments")) {
            editor.putString("cached_attachments", prefs.getString("cached_attachments", Settings.newOfflineAttachmentsJson().toString()));
        }
        if (prefs.contains("offline_attachments")) {
            editor.putString("offline_attachments", prefs.getString("offline_attachments", Settings.newOfflineAttachmentsJson().toString()));
        }
        if (prefs.contains("asset_name_in_jobs_list")) {
            editor.putBoolean("asset_name_in_jobs_list", prefs.getBoolean("asset_name_in_jobs_list", false));
        }
        if (prefs.contains("enable_double_signature")) {
            editor.putBoolean("enable_double_signature", prefs.getBoolean("enable_double_signature", false));
        }
        if (prefs.contains("ga_first_run")) {
            editor.putBoolean("ga_first_run", prefs.getBoolean("ga_first_run", true));
        }
        if (prefs.contains("geo_ordering")) {
            editor.putBoolean("geo_ordering", prefs.getBoolean("geo_ordering", false));
        }
        if (prefs.contains("full_breakdown")) {
            editor.putBoolean("full_breakdown", prefs.getBoolean("full_breakdown", false));
        }
        if (prefs.contains("labor_rates")) {
            editor.putString("labor_rates", prefs.getString("labor_rates", Settings.newLaborRatesArray().toString()));
        }
        if (prefs.contains("mobile_job_print_show_all_attachments")) {
            editor.putBoolean("mobile_job_print_show_all_attachments", prefs.getBoolean("mobile_job_print_show_all_attachments", true));
        }
        if (prefs.contains("mobile_job_email_show_all_attachments")) {
            editor.putBoolean("mobile_job_email_show_all_attachments", prefs.getBoolean("mobile_job_email_show_all_attachments", true));
        }
        if (prefs.contains("mobile_job_print_image_attachments_only")) {
            editor.putBoolean("mobile_job_print_image_attachments_only", prefs.getBoolean("mobile_job_print_image_attachments_only", true));
        }
        if (prefs.contains("mobile_job_email_image_attachments_only")) {
            editor.putBoolean("mobile_job_email_image_attachments_only", prefs.getBoolean("mobile_job_email_image_attachments_only", true));
        }
        if (prefs.contains("mobile_quote_print_show_all_attachments")) {
            editor.putBoolean("mobile_quote_print_show_all_attachments", prefs.getBoolean("mobile_quote_print_show_all_attachments", true));
        }
        if (prefs.contains("mobile_quote_email_show_all_attachments")) {
            editor.putBoolean("mobile_quote_email_show_all_attachments", prefs.getBoolean("mobile_quote_email_show_all_attachments", true));
        }
        if (prefs.contains("mobile_quote_print_image_attachments_only")) {
            editor.putBoolean("mobile_quote_print_image_attachments_only", prefs.getBoolean("mobile_quote_print_image_attachments_only", true));
        }
        if (prefs.contains("mobile_quote_email_image_attachments_only")) {
            editor.putBoolean("mobile_quote_email_image_attachments_only", prefs.getBoolean("mobile_quote_email_image_attachments_only", true));
        }
        if (prefs.contains("mobile_job_email_show_all_attachments")) {
            editor.putBoolean("mobile_job_email_show_all_attachments", prefs.getBoolean("mobile_job_email_show_all_attachments", true));
        }
        if (prefs.contains("mobile_job_print_image_attachments_only")) {
            editor.putBoolean("mobile_job_print_image_attachments_only", prefs.getBoolean("mobile_job_print_image_attachments_only", true));
        }
        if (prefs.contains("real_name")) {
            editor.putString("real_name", prefs.getString("real_name", defaultRealName));
        }
        if (prefs.contains("display_completed_jobs")) {
            editor.putString("display_completed_jobs", prefs.getString("display_completed_jobs", defaultDisplayCompletedJobs.toString()));
        }
        if (prefs.contains("enable_extended_accomplished_description")) {
            editor.putBoolean("enable_extended_accomplished_description", prefs.getBoolean("enable_extended_accomplished_description", false));
        }
        if (prefs.contains("sync_url")) {
            // Calls the static overload, because this method has no instance; it reads the same
            // string resource through the passed context.
            editor.putString("sync_url", prefs.getString("sync_url", getDefaultSyncUrl(context)));
        }
        if (prefs.contains("1_4_to_1_5_is_required")) {
            editor.putBoolean("1_4_to_1_5_is_required", prefs.getBoolean("1_4_to_1_5_is_required", false));
        }
        if (prefs.contains("1_8_to_1_9_is_required")) {
            editor.putBoolean("1_8_to_1_9_is_required", prefs.getBoolean("1_8_to_1_9_is_required", false));
        }
        if (prefs.contains("1_11_to_1_14_is_required")) {
            editor.putBoolean("1_11_to_1_14_is_required", prefs.getBoolean("1_11_to_1_14_is_required", false));
        }
        if (prefs.contains("1_18_to_1_19_is_required")) {
            editor.putBoolean("1_18_to_1_19_is_required", prefs.getBoolean("1_18_to_1_19_is_required", false));
        }
        // commit blocks until the write finishes and returns a success flag, which is not checked
        // here.
        editor.commit();
    }

    /**
     * force skips the marker check and rereads the plain file; the constructor passes false. Each
     * value goes through its own setter, so every key is a separate apply rather than one batch.
     */
    private void migrateFromPlainPreferences(Context context, boolean force) {
        // preferences must already be set here, which the constructor ensures by assigning it
        // before calling this method.
        if (!force && preferences.getBoolean("KEY_MIGRATED_TO_ENCRYPTED", false)) {
            return;
        }
        // getSharedPreferences creates the file on demand. If it holds nothing, every contains
        // check is false and only the marker is written.
        SharedPreferences prefs = context.getSharedPreferences("FA_SHARED_PREFERENCE_FILE", Context.MODE_PRIVATE);
        if (prefs.contains("auth_token")) {
            setAuthToken(prefs.getString("auth_token", defaultAuthToken));
        }
        if (prefs.contains("user_name")) {
            setUserName(prefs.getString("user_name", defaultUserName));
        }
        if (prefs.contains("user_uuid")) {
            setUserUuid(prefs.getString("user_uuid", defaultUserUuid));
        }
        if (prefs.contains("https")) {
            setHttps(prefs.getBoolean("https", true));
        }
        if (prefs.contains("apid")) {
            setApid(prefs.getString("apid", defaultApid));
        }
        if (prefs.contains("is_push_token_sent")) {
            setPushTokenSent(prefs.getBoolean("is_push_token_sent", false));
        }
        if (prefs.contains("default_crew")) {
            putStringSetting("default_crew", prefs.getString("default_crew", null));
        }
        if (prefs.contains("job_pre_signature_acceptance_text")) {
            putStringSetting("job_pre_signature_acceptance_text", prefs.getString("job_pre_signature_acceptance_text", null));
        }
        if (prefs.contains("job_signature_acceptance_text")) {
            putStringSetting("job_signature_acceptance_text", prefs.getString("job_signature_acceptance_text", null));
        }
        if (prefs.contains("quote_pre_signature_acceptance_text")) {
            putStringSetting("quote_pre_signature_acceptance_text", prefs.getString("quote_pre_signature_acceptance_text", null));
        }
        if (prefs.contains("quote_signature_acceptance_text")) {
            putStringSetting("quote_signature_acceptance_text", prefs.getString("quote_signature_acceptance_text", null));
        }
        if (prefs.contains("location_last_time")) {
            putLongSetting("location_last_time", prefs.getLong("location_last_time", 0));
        }
        if (prefs.contains("tax_rates")) {
            putStringSetting("tax_rates", prefs.getString("tax_rates", "{}"));
        }
        if (prefs.contains("tax_system")) {
            putIntSetting("tax_system", prefs.getInt("tax_system", 0));
        }
        if (prefs.contains("entities")) {
            // Written with putStringSetting rather than setEntities, so the Entities singleton is
            // not updated during migration.
            putStringSetting("entities", prefs.getString("entities", Settings.newEntitiesJson().toString()));
        }
        if (prefs.contains("cached_attachments")) {
            putStringSetting("cached_attachments", prefs.getString("cached_attachments", Settings.newOfflineAttachmentsJson().toString()));
        }
        if (prefs.contains("offline_attachments")) {
            putStringSetting("offline_attachments", prefs.getString("offline_attachments", Settings.newOfflineAttachmentsJson().toString()));
        }
        if (prefs.contains("asset_name_in_jobs_list")) {
            setAssetNameInJobsList(prefs.getBoolean("asset_name_in_jobs_list", false));
        }
        if (prefs.contains("enable_double_signature")) {
            setEnableDoubleSignature(prefs.getBoolean("enable_double_signature", false));
        }
        if (prefs.contains("ga_first_run")) {
            setGaFirstRun(prefs.getBoolean("ga_first_run", true));
        }
        if (prefs.contains("geo_ordering")) {
            setGeoOrdering(prefs.getBoolean("geo_ordering", false));
        }
        if (prefs.contains("full_breakdown")) {
            setFullBreakdown(prefs.getBoolean("full_breakdown", false));
        }
        if (prefs.contains("labor_rates")) {
            putStringSetting("labor_rates", prefs.getString("labor_rates", Settings.newLaborRatesArray().toString()));
        }
        if (prefs.contains("mobile_job_print_show_all_attachments")) {
            this.putBooleanSetting("mobile_job_print_show_all_attachments", prefs.getBoolean("mobile_job_print_show_all_attachments", true));
        }
        if (prefs.contains("mobile_job_email_show_all_attachments")) {
            this.putBooleanSetting("mobile_job_email_show_all_attachments", prefs.getBoolean("mobile_job_email_show_all_attachments", true));
        }
        if (prefs.contains("mobile_job_print_image_attachments_only")) {
            this.putBooleanSetting("mobile_job_print_image_attachments_only", prefs.getBoolean("mobile_job_print_image_attachments_only", true));
        }
        if (prefs.contains("mobile_job_email_image_attachments_only")) {
            this.putBooleanSetting("mobile_job_email_image_attachments_only", prefs.getBoolean("mobile_job_email_image_attachments_only", true));
        }
        if (prefs.contains("mobile_quote_print_show_all_attachments")) {
            this.putBooleanSetting("mobile_quote_print_show_all_attachments", prefs.getBoolean("mobile_quote_print_show_all_attachments", true));
        }
        if (prefs.contains("mobile_quote_email_show_all_attachments")) {
            this.putBooleanSetting("mobile_quote_email_show_all_attachments", prefs.getBoolean("mobile_quote_email_show_all_attachments", true));
        }
        if (prefs.contains("mobile_quote_print_image_attachments_only")) {
            this.putBooleanSetting("mobile_quote_print_image_attachments_only", prefs.getBoolean("mobile_quote_print_image_attachments_only", true));
        }
        if (prefs.contains("mobile_quote_email_image_attachments_only")) {
            this.putBooleanSetting("mobile_quote_email_image_attachments_only", prefs.getBoolean("mobile_quote_email_image_attachments_only", true));
        }
        if (prefs.contains("real_name")) {
            setRealName(prefs.getString("real_name", defaultRealName));
        }
        if (prefs.contains("display_completed_jobs")) {
            // The raw text is kept as it is; getDisplayCompletedJobs converts it back to the enum
            // only when read.
            setDisplayCompletedJobsName(prefs.getString("display_completed_jobs", defaultDisplayCompletedJobs.toString()));
        }
        if (prefs.contains("enable_extended_accomplished_description")) {
            setEnableExtendedAccomplishedDescription(prefs.getBoolean("enable_extended_accomplished_description", false));
        }
        if (prefs.contains("sync_url")) {
            // Uses the instance overload, which reads the context field assigned at the top of the
            // constructor.
            setSyncUrl(prefs.getString("sync_url", getDefaultSyncUrl()));
        }
        if (prefs.contains("1_4_to_1_5_is_required")) {
            this.putBooleanSetting("1_4_to_1_5_is_required", prefs.getBoolean("1_4_to_1_5_is_required", false));
        }
        if (prefs.contains("1_8_to_1_9_is_required")) {
            this.putBooleanSetting("1_8_to_1_9_is_required", prefs.getBoolean("1_8_to_1_9_is_required", false));
        }
        if (prefs.contains("1_11_to_1_14_is_required")) {
            this.putBooleanSetting("1_11_to_1_14_is_required", prefs.getBoolean("1_11_to_1_14_is_required", false));
        }
        if (prefs.contains("1_18_to_1_19_is_required")) {
            this.putBooleanSetting("1_18_to_1_19_is_required", prefs.getBoolean("1_18_to_1_19_is_required", false));
        }
        // The marker is written before the source is cleared. Both writes use apply, so the
        // in-memory state changes at once and the disk writes follow in the background.
        putBooleanSetting("KEY_MIGRATED_TO_ENCRYPTED", true);
        // After clearing, a forced rerun finds nothing to copy unless something writes the plain
        // file again.
        prefs.edit().clear().apply();
    }


    /**
     * All four put helpers use apply. A later read on this store sees the new value at once, while
     * the disk write happens in the background and reports no failure.
     */
    private void putBooleanSetting(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void putIntSetting(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void putLongSetting(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * A null value removes the key, so the matching getter then returns its own default.
     */
    private void putStringSetting(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Each of these factories returns a new empty container on every call, so a caller can change
     * the result without affecting any other caller.
     */
    private static final JSONObject newCachedAttachmentsJson() {
        return new JSONObject();
    }

    private static final JSONObject newEntitiesJson() {
        return new JSONObject();
    }

    private static final JSONArray newLaborRatesArray() {
        return new JSONArray();
    }

    private static final JSONObject newOfflineAttachmentsJson() {
        return new JSONObject();
    }

    /**
     * Reads the same resource as the static overload, through the stored context.
     */
    private String getDefaultSyncUrl() {
        return context.getString(R.string.default_sync_url);
    }

    public static String getDefaultSyncUrl(Context context) {
        return context.getString(R.string.default_sync_url);
    }

    public String getJobPreSignatureAcceptanceText() {
        return preferences.getString("job_pre_signature_acceptance_text", null);
    }

    /**
     * needsUpgrade reads this flag, but resetUpgradeFlags does not clear it and neither migration
     * copies it.
     */
    public boolean isUpgradeFrom1_28Required() {
        return preferences.getBoolean("1_28_to_1_29_is_required", false);
    }

    public void setLaborRates(JSONArray laborRates) {
        // Null removes the key, after which getLaborRates returns an empty array.
        putStringSetting("labor_rates", laborRates != null ? laborRates.toString() : null);
    }

    public String getJobSignatureAcceptanceText() {
        return preferences.getString("job_signature_acceptance_text", null);
    }

    public boolean isUpgradeFrom1_4Required() {
        return preferences.getBoolean("1_4_to_1_5_is_required", false);
    }

    public void setFullBreakdown(boolean value) {
        putBooleanSetting("full_breakdown", value);
    }

    public JSONArray getLaborRates() {
        // An absent key gives null here and an empty array below. Unparseable text is passed to
        // CrashReporting.recordException and also gives an empty array, so the result is never
        // null.
        String raw = preferences.getString("labor_rates", null);
        if (raw != null) {
            try {
                return new JSONArray(raw);
            } catch (JSONException e) {
                CrashReporting.recordException(e);
            }
        }
        return new JSONArray();
    }

    public boolean isUpgradeFrom1_8Required() {
        return preferences.getBoolean("1_8_to_1_9_is_required", false);
    }

    public void setLastSyncSuccessfulTime(long lastSyncSuccessfulTime) {
        putLongSetting("last_sync_successful_time", lastSyncSuccessfulTime);
    }

    /**
     * last_sync_time and last_sync_successful_time are separate keys. Both read 0 when absent, and
     * resetToDefaults sets both back to 0.
     */
    public long getLastSyncTime() {
        return getLongSetting("last_sync_time", 0);
    }

    /**
     * True if any of the five stored flags is set. Each one reads false when absent, so a fresh
     * store needs no upgrade.
     */
    public boolean needsUpgrade() {
        return isUpgradeFrom1_4Required() || isUpgradeFrom1_8Required() ||
                isUpgradeFrom1_11Required() || isUpgradeFrom1_18Required() || isUpgradeFrom1_28Required();
    }

    public void setLastSyncTime(long lastSyncTime) {
        putLongSetting("last_sync_time", lastSyncTime);
    }

    /**
     * location_last_time_sent is a different key from location_last_time; only location_last_time
     * is carried over by the migrations.
     */
    public long getLocationLastTimeSent() {
        return getLongSetting("location_last_time_sent", 0);
    }

    /**
     * Clears four of the five flags that needsUpgrade checks. 1_28_to_1_29_is_required keeps its
     * value, so needsUpgrade can still return true after this call.
     */
    public void resetUpgradeFlags() {
        setUpgradeFrom1_4Required(false);
        setUpgradeFrom1_8Required(false);
        setUpgradeFrom1_11Required(false);
        setUpgradeFrom1_18Required(false);
    }

    public void setLocationLastTimeSent(long locationLastTimeSent) {
        putLongSetting("location_last_time_sent", locationLastTimeSent);
    }

    /**
     * Stored as epoch seconds; an absent key passes 0 to DateUtils.fromEpochSeconds.
     * setLocationLastTime writes the same unit, so the two must stay paired.
     */
    public DateTime getLocationLastTime() {
        return DateUtils.fromEpochSeconds(getLongSetting("location_last_time", 0));
    }

    public void setLocationLastTime(DateTime jodaDate) {
        putLongSetting("location_last_time", DateUtils.toEpochSeconds(jodaDate));
    }

    public long getLastSyncSuccessfulTime() {
        return getLongSetting("last_sync_successful_time", 0);
    }

    /**
     * Moves the temporary attachments into the offline attachments.
     */
    public void moveTmpAttachmentsToOffline() {
        // When tmp_attachments is absent, old is null and putString with null removes
        // offline_attachments. getOfflineAttachments then returns an empty object.
        String old = preferences.getString("tmp_attachments", null);
        // The remove and the put share one editor, so both changes are applied together.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("tmp_attachments");
        editor.putString("offline_attachments", old);
        editor.apply();
    }

    public void setLogOfflineAttachments(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("log_offline_attachments", value);
        editor.apply();
    }


    public String getLocationTrackingPositions() {
        // The default is the text of an empty JSON array. setLocationTrackingPositions stores
        // whatever string it receives without parsing it.
        return preferences.getString("location_tracking_positions", new JSONArray().toString());
    }

    public void setLocationTrackingPositions(String positions) {
        putStringSetting("location_tracking_positions", positions);
    }

    public void setAppApiKey(String appApiKey) {
        putStringSetting("appApiKey", appApiKey);
    }

    /**
     * Reading a key stored with another type throws ClassCastException. The read is then retried
     * in the legacy store opened with "unknown", and if that also throws, def is returned.
     * Example: asking for a long under a key that holds an int goes to the legacy store, and
     * returns def if the legacy store has the same mismatch.
     */
    protected long getLongSetting(String key, long def) {
        long value = def;
        try {
            value = preferences.getLong(key, def);
        } catch (ClassCastException e) {
            CrashReporting.logException(e);
            try {
                EncryptedPreferences prefs = new EncryptedPreferences(context, "unknown");
                value = prefs.getLong(key, def);
            } catch (ClassCastException e1) {
                CrashReporting.logException(e);
            }
        }
        return value;
    }

    public void setUserAuthKey(String userAuthKey) {
        putStringSetting("userAuthKey", userAuthKey);
    }

    public String getAppApiKey() {
        return preferences.getString("appApiKey", null);
    }

    /**
     * Null settings writes nothing. Otherwise all three flags are overwritten from settings, with
     * false passed as both fallback arguments to JsonUtils.
     */
    public void applyBusinessFlags(JSONObject settings) throws JSONException {
        if (settings == null) {
            return;
        }

        setCanEnableMultipleAssetsOnJob(JsonUtils.optBooleanWithNullDefault(settings, "can_enable_multiple_assets_on_job", false, false));
        setCanEnableCrewAssign(JsonUtils.optBooleanWithNullDefault(settings, "can_enable_crew_assign", false, false));
        setProntoFormsEnabled(JsonUtils.optBooleanWithNullDefault(settings, "pronto_forms_enabled", false, false));
    }

    public void setCanEnableMultipleAssetsOnJob(boolean value) {
        putBooleanSetting("can_enable_multiple_assets_on_job", value);
    }

    public String getUserAuthKey() {
        return preferences.getString("userAuthKey", null);
    }

    /**
     * business is required: getJSONObject throws JSONException when it is absent or not an object,
     * and that happens before any write, so the store is left unchanged. labour and feature_flags
     * are optional and replaced by empty objects. working_hours, working_hours_exceptions and
     * entities are read from the top level of settings, not from business. Each setter applies on
     * its own, so the whole call is not one transaction.
     */
    public void applyRemoteSettings(JSONObject settings) throws JSONException {
        if (settings == null) {
            return;
        }
        JSONObject business = settings.getJSONObject("business");
        setTaxRates(JsonUtils.optJsonObject(business, "tax_rates", new JSONObject()).toString());
        setTaxSystem(JsonUtils.optInt(business, "tax_system", 0));
        setJobSignatureAcceptanceText(JsonUtils.optString(business, "job_signature_acceptance_text", null));
        setJobPreSignatureAcceptanceText(JsonUtils.optString(business, "job_pre_signature_acceptance_text", null));
        setQuoteSignatureAcceptanceText(JsonUtils.optString(business, "quote_signature_acceptance_text", null));
        setQuotePreSignatureAcceptanceText(JsonUtils.optString(business, "quote_pre_signature_acceptance_text", null));
        setEnableDoubleSignature(JsonUtils.optBooleanWithNullDefault(business, "enable_double_signature", false, false));
        setDisplayCompletedJobsName(JsonUtils.optString(business, "display_completed_jobs", defaultDisplayCompletedJobs.toString()));
        setCicoEnabled(JsonUtils.optBooleanWithNullDefault(business, "cico_enabled", false, false));

        JSONObject labour = JsonUtils.optJsonObject(settings, "labour", new JSONObject());
        setFullBreakdown(JsonUtils.optBooleanWithNullDefault(labour, "full_breakdown", false, false));
        setLaborRates(JsonUtils.optJsonArray(labour, "rates", new JSONArray()));
        setDefaultCrew(JsonUtils.optJsonArray(labour, "default_crew", new JSONArray()));

        // The first argument picks the key: false writes the job key and true the quote key. The
        // fallback passed here is false, while the getters default to true, so the getters report
        // true only until the first remote apply writes these keys.
        setPrintShowAllAttachments(false, JsonUtils.optBooleanWithNullDefault(business, "mobile_job_print_show_all_attachments", false, false));
        setPrintShowAllAttachments(true, JsonUtils.optBooleanWithNullDefault(business, "mobile_quote_print_show_all_attachments", false, false));
        setEmailShowAllAttachments(false, JsonUtils.optBooleanWithNullDefault(business, "mobile_job_email_show_all_attachments", false, false));
        setEmailShowAllAttachments(true, JsonUtils.optBooleanWithNullDefault(business, "mobile_quote_email_show_all_attachments", false, false));
        setPrintImageAttachmentsOnly(false, JsonUtils.optBooleanWithNullDefault(business, "mobile_job_print_image_attachments_only", false, false));
        setPrintImageAttachmentsOnly(true, JsonUtils.optBooleanWithNullDefault(business, "mobile_quote_print_image_attachments_only", false, false));
        setEmailImageAttachmentsOnly(false, JsonUtils.optBooleanWithNullDefault(business, "mobile_job_email_image_attachments_only", false, false));
        setEmailImageAttachmentsOnly(true, JsonUtils.optBooleanWithNullDefault(business, "mobile_quote_email_image_attachments_only", false, false));

        setEnableExtendedAccomplishedDescription(JsonUtils.optBooleanWithNullDefault(business, "enable_extended_accomplished_description", false, false));

        // Every feature flag is written on each call, so each sync overwrites all of them.
        JSONObject featureFlags = JsonUtils.optJsonObject(business, "feature_flags", new JSONObject());
        setUnavailableTime(JsonUtils.optBoolean(featureFlags, "unavailable_time", false));
        setInstabug(JsonUtils.optBoolean(featureFlags, "instabug", false));
        // Goes through setLocationTracking, which writes and notifies the tracking service only
        // when the value changes.
        setLocationTracking(JsonUtils.optBoolean(featureFlags, "location_tracking", false));
        setTimesheetsOnMobile(JsonUtils.optBoolean(featureFlags, "timesheets_on_mobile", false));
        setItemArchival(JsonUtils.optBoolean(featureFlags, "item_archival", false));
        // No setter exists for this flag; it is written directly and read only by
        // hideSerializedItems.
        putBooleanSetting("hide_serialized_items", JsonUtils.optBoolean(featureFlags, "hide_serialized_items", false));
        setTimesheets(JsonUtils.optJsonObject(business, "timesheets", new JSONObject()));
        setWorkingHours(JsonUtils.optJsonObject(settings, "working_hours", new JSONObject()));
        setWorkingHoursExceptions(JsonUtils.optJsonArray(settings, "working_hours_exceptions", new JSONArray()));
        setConfigurableFields(JsonUtils.optJsonArray(business, "configurable_fields", new JSONArray()));
        // This is the last step, and the only one here that also pushes its value into the
        // Entities singleton.
        setEntities(JsonUtils.optJsonObject(settings, "entities", Settings.newEntitiesJson()));
    }

    public void setOfflineAttachments(JSONObject offlineAttachments) {
        putStringSetting("offline_attachments", offlineAttachments != null ? offlineAttachments.toString() : null);
    }

    public JSONObject getOfflineAttachments() {
        // A parse failure is passed to CrashReporting.recordException, and an empty object is
        // returned instead.
        String offlineJson = preferences.getString("offline_attachments", Settings.newOfflineAttachmentsJson().toString());
        if (offlineJson != null) {
            try {
                return new JSONObject(offlineJson);
            } catch (JSONException e) {
                CrashReporting.recordException(e);
            }
        }
        return Settings.newOfflineAttachmentsJson();
    }

    public void setOrientation(int orientation) {
        this.putIntSetting("orientation", orientation);
    }

    public int getOrientation() {
        context.getResources().getInteger(R.integer.default_orientation);
        // With nothing stored: on API 24 and above, the result is 0 (SCREEN_ORIENTATION_LANDSCAPE)
        // when SystemUtils.isTablet is true and 1 (SCREEN_ORIENTATION_PORTRAIT) otherwise. Below
        // API 24 the result is -1 (SCREEN_ORIENTATION_UNSPECIFIED). Example: a phone on API 30
        // with no stored value gets 1, so isOrientationPortrait returns true.
        return getIntSetting("orientation", Build.VERSION.SDK_INT >= 24 ? SystemUtils.isTablet(context) ? 0 : 1 : -1);
    }

    /**
     * Uses the same type-mismatch fallback as getLongSetting, reading the int from the legacy
     * store and returning def if that also fails.
     */
    protected int getIntSetting(String key, int def) {
        int value = def;
        try {
            value = preferences.getInt(key, def);
        } catch (ClassCastException e) {
            CrashReporting.logException(e);
            try {
                EncryptedPreferences prefs = new EncryptedPreferences(context, "unknown");
                value = prefs.getInt(key, def);
            } catch (ClassCastException e1) {
                CrashReporting.logException(e);
            }
        }
        return value;
    }

    /**
     * Unlike the private helpers, this commits and blocks until the write finishes. The success
     * flag that commit returns is not checked.
     */
    public void putBooleanSettingSync(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setProntoFormsEnabled(boolean value) {
        this.putBooleanSetting("pronto_forms_enabled", value);
    }

    public String getUserUuid() {
        // An absent user_uuid returns "mobile", the same result as getUserUuidOrMobile.
        return preferences.getString("user_uuid", "mobile");
    }

    public void setPushTokenSent(boolean value) {
        this.putBooleanSetting("is_push_token_sent", value);
    }

    public String getQuotePreSignatureAcceptanceText() {
        return preferences.getString("quote_pre_signature_acceptance_text", null);
    }

    public void setQuotePreSignatureAcceptanceText(String value) {
        this.putStringSetting("quote_pre_signature_acceptance_text", value);
    }

    public String getQuoteSignatureAcceptanceText() {
        return preferences.getString("quote_signature_acceptance_text", null);
    }

    public void setQuoteSignatureAcceptanceText(String value) {
        this.putStringSetting("quote_signature_acceptance_text", value);
    }

    public String getRealName() {
        return preferences.getString("real_name", defaultRealName);
    }

    public void setGaFirstRun(boolean value) {
        this.putBooleanSetting("ga_first_run", value);
    }

    public void setRealName(String realName) {
        this.putStringSetting("real_name", realName);
    }

    public String getUpgradeVersion() {
        // Flags are tested in the order 1_4, 1_8, 1_11, so the earliest flag that is set decides
        // the label. Example: with both 1_4 and 1_11 set, the result is "1.4-1.5".
        if (isUpgradeFrom1_4Required()) {
            return "1.4-1.5";
        }

        if (isUpgradeFrom1_8Required()) {
            return "1.9-upgrade";
        }
        if (isUpgradeFrom1_11Required()) {
            return "1.14-upgrade";
        }
        isUpgradeFrom1_18Required();
        return "1.38";
    }


    public void setApid(String apid) {
        this.putStringSetting("apid", apid);
    }

    public void setSyncRecordsDuringSync(String value) {
        this.putStringSetting("syncrecords_during_sync", value);
    }

    public String getSyncUrl() {
        // Returns the value as it was saved, which may lack a scheme; getSyncUrlWithScheme adds
        // one.
        return preferences.getString("sync_url", this.getDefaultSyncUrl());
    }

    public void setAssetNameInJobsList(boolean value) {
        this.putBooleanSetting("asset_name_in_jobs_list", value);
    }

    public void setSyncAfterUpgradeTo1_29Required(boolean value) {
        this.putBooleanSetting("sync_after_upgrade_to_1_29_is_required", value);
    }

    public JSONObject getTaxRates() {
        JSONObject result = null;
        try {
            // Unparseable text is passed to CrashReporting.recordException and null is returned
            // here, unlike most JSON getters in this class, which return an empty container.
            // Callers must handle null.
            return new JSONObject(this.preferences.getString("tax_rates", "{}"));
        } catch (JSONException e) {
            CrashReporting.recordException(e);
            return result;
        }
    }

    public void setAuthToken(String authToken) {
        this.putStringSetting("auth_token", authToken);
    }

    public void setSyncUrl(String syncUrl) {
        this.putStringSetting("sync_url", syncUrl);
    }

    public int getTaxSystem() {
        return this.getIntSetting("tax_system", 0);
    }

    public void setAuthUrl(String url) {
        this.putStringSetting("auth_url", url);
    }

    public void setTaxRates(String value) {
        this.putStringSetting("tax_rates", value);
    }

    public JSONObject getTimesheets() {
        JSONObject result = null;
        // Absent, blank or unparseable text returns null. A parse failure is logged together with
        // the raw text.
        String timesheets = preferences.getString("timesheets", null);
        if (StringUtils.isNotBlank(timesheets)) {
            try {
                return new JSONObject(timesheets);
            } catch (JSONException e) {
                LogentriesUtils.logMessageWithData("Error parsing TimeSheets Settings", "timesheets: " + timesheets);
            }
        }
        return result;
    }

    public void setAutosync(boolean value) {
        this.putBooleanSetting("autosync", value);
    }

    public void setTaxSystem(int taxSystem) {
        this.putIntSetting("tax_system", taxSystem);
    }

    public int getTimeZoneOffset() {
        // A stored value set by setTimeZoneOffset wins. Otherwise the result is the device zone's
        // current offset from UTC in milliseconds, daylight saving included, computed at call
        // time. The read is direct, without the type-mismatch fallback of getIntSetting.
        return preferences.getInt("time_zone_offset", TimeZone.getDefault().getOffset((new Date()).getTime()));
    }

    public void setSyncRecordsBackup(String value) {
        // Uses the same key string as getSyncRecordsBackup and resetToDefaults' path; all of them
        // must change together.
        this.putStringSetting("syncrecords_buckup", value);
    }

    public void setTimesheets(JSONObject timesheets) {
        this.putStringSetting("timesheets", timesheets != null ? timesheets.toString() : null);
    }

    public boolean isHttps() {
        return this.preferences.getBoolean("https", true);
    }

    public void setBusinessKey(String key) {
        this.putStringSetting("business_key", key);
    }

    public void setTimeZoneOffset(int offset) {
        this.putIntSetting("time_zone_offset", offset);
    }

    public String getUserName() {
        return preferences.getString("user_name", defaultUserName);
    }

    /**
     * The company's name, as the last sync reply's "company" gave it; the drawer header shows it.
     */
    public String getCompanyName() {
        return preferences.getString("company_name", "");
    }

    public void setCompanyName(String name) {
        this.putStringSetting("company_name", name);
    }

    public void setCicoEnabled(boolean value) {
        this.putBooleanSetting("cico_enabled", value);
    }

    public void setUpgradeFrom1_11Required(boolean value) {
        this.putBooleanSetting("1_11_to_1_14_is_required", value);
    }

    public String getUserUuidOrMobile() {
        return getUserUuidOrDefault("mobile");
    }

    public void setCachedAttachments(JSONObject cachedAttachments) {
        this.putStringSetting("cached_attachments", cachedAttachments != null ? cachedAttachments.toString() : null);
    }

    public void setUpgradeFrom1_18Required(boolean value) {
        this.putBooleanSetting("1_18_to_1_19_is_required", value);
    }

    public String getUserUuidOrDefault(String defaultValue) {
        return preferences.getString("user_uuid", defaultValue);
    }

    public void setConfigurableFields(JSONArray configurableFields) {
        this.putStringSetting("configurable_fields", configurableFields != null ? configurableFields.toString() : null);
    }

    public void setUpgradeFrom1_28Required(boolean value) {
        this.putBooleanSetting("1_28_to_1_29_is_required", value);
    }

    public boolean isCicoEnabled() {
        return this.preferences.getBoolean("cico_enabled", false);
    }

    public void setCanEnableCrewAssign(boolean value) {
        this.putBooleanSetting("can_enable_crew_assign", value);
    }

    public void setUpgradeFrom1_4Required(boolean value) {
        this.putBooleanSetting("1_4_to_1_5_is_required", value);
    }

    public boolean canEnableCrewAssign() {
        return preferences.getBoolean("can_enable_crew_assign", false);
    }

    public void setDefaultCrew(JSONArray defaultCrew) {
        this.putStringSetting("default_crew", defaultCrew != null ? defaultCrew.toString() : null);
    }

    public void setUpgradeFrom1_8Required(boolean value) {
        this.putBooleanSetting("1_8_to_1_9_is_required", value);
    }

    public boolean isEnableDoubleSignature() {
        return this.preferences.getBoolean("enable_double_signature", false);
    }

    public void setDisplayCompletedJobs(FAConstants.DISPLAY_COMPLETED_JOBS value) {
        // value must be non-null, since toString is called on it before storing.
        this.setDisplayCompletedJobsName(value.toString());
    }

    public void setHttps(boolean value) {
        this.putBooleanSetting("https", value);
    }

    public void clearSyncState() {
        // Both calls pass null, which removes the two sync-record keys.
        this.clearSyncRecordsBackup();
        this.clearSyncRecordsDuringSync();
    }

    public boolean isEnableExtendedAccomplishedDescription() {
        return preferences.getBoolean("enable_extended_accomplished_description", false);
    }

    public void setDisplayCompletedJobsName(String value) {
        this.putStringSetting("display_completed_jobs", value);
    }

    public void setUserName(String userFirstName) {
        this.putStringSetting("user_name", userFirstName);
    }

    public void clearSyncRecordsBackup() {
        this.setSyncRecordsBackup(null);
    }

    public boolean isFirstSync() {
        // True until setFirstSync(false) is stored, so a fresh install counts as not yet synced.
        // resetToDefaults does not change this key.
        return preferences.getBoolean("first_sync", true);
    }

    public boolean isCleanupRequired() {
        // True until cleanup_done is stored as true; resetToDefaults leaves this key alone.
        return !preferences.getBoolean("cleanup_done", false);
    }

    /**
     * The stores hold data only after the first sync.
     */
    public boolean isCleanupAllowed() {
        return !isFirstSync();
    }

    public void setCleanupDone(boolean value) {
        putBooleanSetting("cleanup_done", value);
    }

    public void setJobsRefreshPending(boolean value) {
        putBooleanSetting("jobs_refresh_pending", value);
    }

    public boolean hideSerializedItems() {
        return preferences.getBoolean("hide_serialized_items", false);
    }

    public void setEnableDoubleSignature(boolean value) {
        this.putBooleanSetting("enable_double_signature", value);
    }

    public void setUserUuid(String userUuid) {
        this.putStringSetting("user_uuid", userUuid);
    }

    public void clearSyncRecordsDuringSync() {
        this.setSyncRecordsDuringSync(null);
    }

    public void setSyncPending(boolean value) {
        this.putBooleanSetting("sync_pending", value);
    }

    public boolean isGaFirstRun() {
        return preferences.getBoolean("ga_first_run", true);
    }

    public void setEntities(JSONObject entities) {
        this.putStringSetting("entities", entities != null ? entities.toString() : null);
        // Also hands the same object, possibly null, to the Entities singleton. Callers that write
        // the key another way, such as the migrations, leave that singleton unchanged.
        Entities.getInstance().setSettings(entities);
    }

    public void setWorkingHours(JSONObject scheduleSettings) {
        this.putStringSetting("working_hours", scheduleSettings != null ? scheduleSettings.toString() : null);
    }

    /**
     * Resets the account, sync and business settings named below; null string defaults remove
     * their keys. Keys not named here keep their values, such as first_sync, cleanup_done,
     * appApiKey, userAuthKey, business_key, company_name, timesheets, working_hours and every
     * upgrade flag. setGaFirstRun(false) stores false, while isGaFirstRun reads true for a missing
     * key.
     */
    public void resetToDefaults() {
        setAuthToken(defaultAuthToken);
        setUserName(defaultUserName);
        setUserUuid(defaultUserUuid);
        setHttps(true);
        setTaxRates("{}");
        setTaxSystem(0);
        setLastSyncSuccessfulTime(0);
        setLastSyncTime(0);
        setEntities(newEntitiesJson());
        setCachedAttachments(newCachedAttachmentsJson());
        setOfflineAttachments(newOfflineAttachmentsJson());
        setAssetNameInJobsList(false);
        setEnableDoubleSignature(false);
        setGeoOrdering(false);
        setFullBreakdown(false);
        setLaborRates(newLaborRatesArray());
        setGaFirstRun(false);
        setRealName(defaultRealName);
        setDisplayCompletedJobs(defaultDisplayCompletedJobs);
        setEnableExtendedAccomplishedDescription(false);
        setSyncUrl(getDefaultSyncUrl());
        setCanEnableMultipleAssetsOnJob(false);
        setCanEnableCrewAssign(false);
        setProntoFormsEnabled(false);
        setCicoEnabled(false);
        setSyncRecordsBackup(defaultSyncRecordsBackup);
        setSyncRecordsDuringSync(defaultSyncRecordsDuringSync);
        // Goes through setLocationTracking, so the tracking service is notified only if tracking
        // was on before the reset.
        setLocationTracking(defaultLocationTracking);
        setPushTokenSent(false);
    }


    public boolean isInstabugEnabled() {
        return preferences.getBoolean("instabug", false);
    }

    public void setEnableExtendedAccomplishedDescription(boolean value) {
        this.putBooleanSetting("enable_extended_accomplished_description", value);
    }

    public void setWorkingHoursExceptions(JSONArray workingHoursExceptions) {
        this.putStringSetting("working_hours_exceptions", workingHoursExceptions != null ? workingHoursExceptions.toString() : null);
    }

    public String getApid() {
        return preferences.getString("apid", defaultApid);
    }

    public boolean isItemArchival() {
        return preferences.getBoolean("item_archival", false);
    }

    public void setFirstSync(boolean value) {
        this.putBooleanSetting("first_sync", value);
    }

    public boolean isAssetNameInJobsList() {
        return preferences.getBoolean("asset_name_in_jobs_list", false);
    }

    public boolean isLocationTracking() {
        return preferences.getBoolean("location_tracking", false);
    }

    public void setInstabug(boolean value) {
        this.putBooleanSetting("instabug", value);
    }

    public String getAuthToken() {
        return preferences.getString("auth_token", defaultAuthToken);
    }

    public boolean isTimesheetsOnMobile() {
        return preferences.getBoolean("timesheets_on_mobile", false);
    }

    public void setItemArchival(boolean value) {
        this.putBooleanSetting("item_archival", value);
    }

    public String getAuthUrl() {
        String authUrl = preferences.getString("auth_url", context.getString(R.string.default_auth_server_name));
        if (!authUrl.contains("http://") && !authUrl.contains("https://")) {
            authUrl = String.format("%s://%s", this.isHttps() ? "https" : "http", authUrl);
        }
        return authUrl;
    }

    public boolean isUnavailableTime() {
        return preferences.getBoolean("unavailable_time", false);
    }

    public void setLocationTracking(boolean value) {
        // Comparing first means a repeated call with the same value neither writes nor calls
        // LocationTrackingService.updateTrackingMode. The write comes before the notification, and
        // apply makes it visible to reads at once.
        if (this.isLocationTracking() != value) {
            this.putBooleanSetting("location_tracking", value);
            LocationTrackingService.updateTrackingMode("FLAG_LOCATION_TRACKING");
        }
    }

    public String getSyncRecordsBackup() {
        return preferences.getString("syncrecords_buckup", null);
    }

    public boolean isHeadsUpNotifications() {
        return preferences.getBoolean("heads_up_notifications", false);
    }

    public void setTimesheetsOnMobile(boolean value) {
        this.putBooleanSetting("timesheets_on_mobile", value);
    }

    public String getBusinessKey() {
        return preferences.getString("business_key", null);
    }

    public boolean isStaticFlagSet() {
        return staticFlag;
    }

    public void setUnavailableTime(boolean value) {
        this.putBooleanSetting("unavailable_time", value);
    }

    public JSONObject getCachedAttachments() {
        // Bad text is passed to CrashReporting.recordException and an empty object is returned, so
        // callers get an object either way.
        String cachedJson = preferences.getString("cached_attachments", Settings.newOfflineAttachmentsJson().toString());
        try {
            return new JSONObject(cachedJson);
        } catch (JSONException e) {
            CrashReporting.recordException(e);
            return Settings.newOfflineAttachmentsJson();
        }
    }

    /**
     * isQuote picks the quote key, otherwise the job key; a missing key reads as true. The three
     * other attachment getters follow the same rule.
     */
    public boolean getEmailImageAttachmentsOnly(boolean isQuote) {
        return isQuote ? preferences.getBoolean("mobile_quote_email_image_attachments_only", true) : preferences.getBoolean("mobile_job_email_image_attachments_only", true);
    }

    public void setGeoOrdering(boolean value) {
        this.putBooleanSetting("geo_ordering", value);
    }


    public JSONArray getConfigurableFields() {
        JSONArray result = null;
        String configurableFieldsString = preferences.getString("configurable_fields", null);
        if (StringUtils.isNotBlank(configurableFieldsString)) {
            try {
                return new JSONArray(configurableFieldsString);
            } catch (JSONException e) {
                LogentriesUtils.logMessageWithData("Error parsing Configurable Field Settings", "config_fields: " + configurableFieldsString);
            }
        }
        // Never null: absent, blank or unparseable text gives an empty array, and a parse failure
        // is logged with the raw text.
        return result = result == null ? new JSONArray() : result;
    }

    public boolean getEmailShowAllAttachments(boolean isQuote) {
        return isQuote ? preferences.getBoolean("mobile_quote_email_show_all_attachments", true) : preferences.getBoolean("mobile_job_email_show_all_attachments", true);
    }

    public void setHeadsUpNotifications(boolean value) {
        this.putBooleanSetting("heads_up_notifications", value);
    }

    public JSONArray getDefaultCrew() {
        // An absent key or bad text gives an empty array; setDefaultCrew with null removes the
        // key.
        String rawCrew = preferences.getString("default_crew", null);
        if (rawCrew != null) {
            try {
                return new JSONArray(rawCrew);
            } catch (JSONException e) {
                CrashReporting.recordException(e);
            }
        }
        return new JSONArray();
    }

    public boolean getPrintImageAttachmentsOnly(boolean isQuote) {
        return isQuote ? preferences.getBoolean("mobile_quote_print_image_attachments_only", true) : preferences.getBoolean("mobile_job_print_image_attachments_only", true);
    }

    public void setStaticFlag(boolean value) {
        // Writes the static field, so every instance sees the change at once.
        staticFlag = value;
    }

    public boolean getPrintShowAllAttachments(boolean isQuote) {
        return isQuote ? preferences.getBoolean("mobile_quote_print_show_all_attachments", true) : preferences.getBoolean("mobile_job_print_show_all_attachments", true);
    }

    public void setTotalPages(int totalPages) {
        this.putIntSetting("total_pages", totalPages);
    }

    public boolean isFullBreakdown() {
        return preferences.getBoolean("full_breakdown", false);
    }

    public void setPagesDone(int pagesDone) {
        this.putIntSetting("pages_done", pagesDone);
    }

    public FAConstants.DISPLAY_COMPLETED_JOBS getDisplayCompletedJobs() {
        // Enum.valueOf throws IllegalArgumentException if the stored text is not exactly one of
        // the constant names. applyRemoteSettings and both migrations store text without checking
        // it against the enum.
        return FAConstants.DISPLAY_COMPLETED_JOBS.valueOf(preferences.getString("display_completed_jobs", defaultDisplayCompletedJobs.toString()));
    }

    public boolean isLogOfflineAttachments() {
        // Defaults to true. setLogOfflineAttachments is the only writer of this key, and
        // resetToDefaults does not touch it.
        return preferences.getBoolean("log_offline_attachments", true);
    }

    public void setEmailImageAttachmentsOnly(boolean isQuote, boolean value) {
        if (isQuote) {
            this.putBooleanSetting("mobile_quote_email_image_attachments_only", value);
        } else {
            this.putBooleanSetting("mobile_job_email_image_attachments_only", value);
        }

    }

    public JSONObject getEntities() {
        // result is a fresh empty object, returned only when the stored text fails to parse. In
        // that case the stack trace is printed rather than reported.
        JSONObject result = Settings.newEntitiesJson();
        try {
            return new JSONObject(this.preferences.getString("entities", Settings.newEntitiesJson().toString()));
        } catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    public boolean canEnableMultipleAssetsOnJob() {
        return preferences.getBoolean("can_enable_multiple_assets_on_job", false);
    }

    public void setEmailShowAllAttachments(boolean isQuote, boolean value) {
        if (isQuote) {
            this.putBooleanSetting("mobile_quote_email_show_all_attachments", value);
        } else {
            this.putBooleanSetting("mobile_job_email_show_all_attachments", value);
        }
    }

    public String getSyncUrlWithScheme() {
        String syncUrl = this.getSyncUrl();
        if (!syncUrl.contains("http://") && !syncUrl.contains("https://")) {
            syncUrl = String.format("%s://%s", this.isHttps() ? "https" : "http", syncUrl);
        }
        return syncUrl;
    }

    public boolean isOrientationPortrait() {
        // Compares with ActivityInfo.SCREEN_ORIENTATION_PORTRAIT (1), so the tablet default of 0
        // and the pre-24 default of -1 both give false.
        return getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public void setJobPreSignatureAcceptanceText(String value) {
        this.putStringSetting("job_pre_signature_acceptance_text", value);
    }

    public boolean isGeoOrdering() {
        return preferences.getBoolean("geo_ordering", false);
    }

    public boolean isProntoFormsEnabled() {
        return preferences.getBoolean("pronto_forms_enabled", false);
    }

    public void setPrintImageAttachmentsOnly(boolean isQuote, boolean value) {
        if (isQuote) {
            this.putBooleanSetting("mobile_quote_print_image_attachments_only", value);
        } else {
            this.putBooleanSetting("mobile_job_print_image_attachments_only", value);
        }

    }

    public int getTotalPages() {
        // total_pages defaults to 1 and pages_done to 0, the same fallbacks copyPreferences uses.
        // Both reads go through getIntSetting's type-mismatch fallback.
        return this.getIntSetting("total_pages", 1);
    }

    public boolean isPushTokenSent() {
        return preferences.getBoolean("is_push_token_sent", false);
    }

    public void setPrintShowAllAttachments(boolean isQuote, boolean value) {
        if (isQuote) {
            this.putBooleanSetting("mobile_quote_print_show_all_attachments", value);
        } else {
            this.putBooleanSetting("mobile_job_print_show_all_attachments", value);
        }

    }

    public int getPagesDone() {
        return this.getIntSetting("pages_done", 0);
    }

    public boolean isUpgradeFrom1_11Required() {
        return preferences.getBoolean("1_11_to_1_14_is_required", false);
    }

    public void setJobsFragmentType(int fragment) {
        this.putIntSetting("jobs_fragment_type", fragment);
    }

    public void setJobSignatureAcceptanceText(String value) {
        this.putStringSetting("job_signature_acceptance_text", value);
    }

    public boolean isUpgradeFrom1_18Required() {
        return preferences.getBoolean("1_18_to_1_19_is_required", false);
    }
}
