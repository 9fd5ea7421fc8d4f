/*
 * Keeps a growing text log in the private SharedPreferences file "FALog" under the key "log".
 * writeLog reads the current text, appends the message plus a newline, saves it and posts a
 * LogEvent on the default EventBus so listeners can refresh. The static getLog and the shared
 * companion instance both go through the same preference file.
 */
package com.ixsatra.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsatra.app.events.LogEvent;

import org.greenrobot.eventbus.EventBus;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LogUtils {
    private static final String PREFS_NAME = "FALog";
    private static final String LOG_KEY = "log";
    public static final LogUtils.Companion companion = new LogUtils.Companion(null);

    public static String getLog(Context context) {
        return companion.readLog(context);
    }

    public static final class Companion {

        private Companion() {
        }

        public final void writeLog(Context context, String message) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(message, "message");

            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences sharedPrefs = context.getSharedPreferences(this.getPrefsName(), 0);
            // The full log is rewritten on every call, and apply() saves it in the background.
            sharedPrefs.edit().putString(this.getLogKey(), this.readLog(context) + message + "\n").apply();
            EventBus.getDefault().post(new LogEvent());
        }

        public final String readLog(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");

            SharedPreferences sharedPrefs = context.getSharedPreferences(this.getPrefsName(), 0);
            // Returns an empty string when nothing has been logged yet.
            return sharedPrefs != null ? sharedPrefs.getString(this.getLogKey(), "") : null;
        }

        public final void clearLog(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");

            SharedPreferences sharedPrefs = context.getSharedPreferences(this.getPrefsName(), 0);
            // clear() wipes every key in the "FALog" file, not only the log entry.
            sharedPrefs.edit().clear().apply();
        }

        public final String getPrefsName() {
            return LogUtils.PREFS_NAME;
        }

        public final String getLogKey() {
            return LogUtils.LOG_KEY;
        }

        /**
         * Delegates to the private constructor, letting the static companion field be built with a
         * null marker.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
