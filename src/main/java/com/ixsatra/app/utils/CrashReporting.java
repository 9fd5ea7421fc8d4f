package com.ixsatra.app.utils;

import android.content.Context;
import android.util.Log;

import com.ixsatra.app.FAApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporting
{

    /**
     * False until startCrashlytics succeeds. Until then, log and recordException write to logcat.
     */
    private static boolean crashlyticsEnabled;

    // Rethrows the exception and records the caught one.
    public static void logException(Exception exception)
    {
        try {
            throw exception;
        } catch (Exception e) {
            recordException(e);
        }
    }

    public static void startCrashlytics(Context applicationContext)
    {
        // Reset first so a failed start leaves the logcat fallback in place. Catching Throwable
        // keeps a Crashlytics setup error from stopping startup.
        crashlyticsEnabled = false;
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            crashlyticsEnabled = true;

            Log.i("SampleApp", "Crashlytics start done.");
        } catch (Throwable t) {
            Log.i("SampleApp", "Crashlytics start failed. Will fall back to logcat!", t);
        }
    }

    /**
     * Replacement of android.util.Log.println which forwards the string to Crashlytics
     * when it is enabled, and to logcat otherwise.
     * <p>Arguments are identical to android.util.Log.println; level is one of the
     * android.util.Log constants (Log.VERBOSE, Log.DEBUG, etc.)
     */
    public static void log(int level, String tag, String message)
    {
        if (crashlyticsEnabled) {
            String strLevel;

            switch (level) {
                case Log.VERBOSE:
                    strLevel = "V";
                    break;
                case Log.DEBUG:
                    strLevel = "D";
                    break;
                case Log.INFO:
                    strLevel = "I";
                    break;
                case Log.WARN:
                    strLevel = "W";
                    break;
                case Log.ERROR:
                    strLevel = "E";
                    break;
                case Log.ASSERT:
                    strLevel = "A";
                    break;
                // Unknown levels are tagged as info.
                default:
                    strLevel = "I";
            }

            FirebaseCrashlytics.getInstance().log(strLevel + "/" + tag + ": " + message);
        } else {
            // Log.println throws on a null message, so null is logged as an empty string.
            android.util.Log.println(level, tag, message != null ? message : "");
        }
    }


    /**
     * Records the throwable with Crashlytics, or logs it to logcat when Crashlytics is disabled.
     */
    public static void recordException(Throwable t)
    {
        if (crashlyticsEnabled) {
            FirebaseCrashlytics.getInstance().recordException(t);

        } else {
            //noinspection ThrowableResultOfMethodCallIgnored
            android.util.Log.e("CrashReporting", t.getMessage() != null ? t.getMessage() : "", t);
        }
    }

    /**
     * Sets the current user's identifier on Crashlytics.
     * @param settings application's settings storage
     */
    private static void applyUserSettings(Settings settings)
    {
        // The user id is sent only once the settings are complete.
        if (FAApplication.isSettingsComplete()) {
            FirebaseCrashlytics.getInstance().setUserId(settings.getUserUuid());
        }
    }

    // Does nothing.
    public static void recordKey(String key, String value) {
    }

    /**
     * Reconfigures the Crashlytics with new settings
     * @param settings applications' settings object
     */
    public static void reportSettings(Settings settings)
    {
        if (crashlyticsEnabled) {
            applyUserSettings(settings);
        }
    }
}
