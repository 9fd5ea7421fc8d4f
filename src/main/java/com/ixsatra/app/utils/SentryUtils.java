/*
 * Reports throwables to Sentry by tagging the shared global scope, capturing, then removing those
 * same tags, so each report's keys reach only its own event. The static enabled flag is read and
 * written only through the Companion; each report method calls enableReporting while the flag is
 * false, which adds a user_id tag once. The flag does not gate capture: every report method
 * captures whether or not it was false. The static reportException and reportActionException
 * forward to the companion singleton.
 */
package com.ixsatra.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixsatra.app.FAApplication;

import io.sentry.Sentry;

import kotlin.jvm.internal.Intrinsics;

public final class SentryUtils {
    /**
     * Stays false until enableReporting runs; after that the user_id tag is not set again on later
     * reports unless enableReporting is called directly.
     */
    private static boolean enabled = false;

    public static final void reportException(Throwable throwable, String type, String extraData) {
        companion.reportException(throwable, type, extraData);
    }

    public static final void reportActionException(Throwable throwable, String action, String actionLog, String activityUuid) {
        companion.reportActionException(throwable, action, actionLog, activityUuid);
    }

    public static final boolean getEnabled() {
        return SentryUtils.enabled;
    }


    public static final void setEnabled(boolean value) {
        SentryUtils.enabled = value;
    }

    /**
     * Single instance; its constructor is private, so callers reach the Companion methods only
     * through this field.
     */
    public static final Companion companion = new Companion();

    public static final class Companion {

        /**
         * Starts Sentry with the DSN of the manifest's io.sentry.dsn meta-data; without one Sentry
         * stays disabled and the reports go nowhere.
         */
        public final void initialize() {
            final Context context = FAApplication.getAppContext();
            String dsn = null;
            try {
                Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                dsn = metaData != null ? metaData.getString("io.sentry.dsn") : null;
            } catch (PackageManager.NameNotFoundException e) {
                // On this failure dsn stays null and falls through to the empty string below.
                CrashReporting.recordException(e);
            }
            // A separate final copy is needed because dsn is reassigned above, and a Java lambda
            // may capture only effectively final locals.
            final String sentryDsn = dsn != null ? dsn : "";
            Sentry.init(options -> options.setDsn(sentryDsn));
        }

        /**
         * throwable and type must be non-null, while extraData may be null. The type configurer
         * goes to Sentry.configureScope before the throwable goes to Sentry.captureException, and the clearing configurer goes after
         * it, so these keys are not left for later reports.
         */
        public final void reportException(Throwable throwable, String type, String extraData) {
            Intrinsics.checkNotNullParameter(throwable, "throwable");
            Intrinsics.checkNotNullParameter(type, "type");
            if (!isReportingEnabled()) {
                enableReporting();
            }
            Sentry.configureScope(new TypeAndExtraScopeConfigurer(type, extraData));
            Sentry.captureException(throwable);
            Sentry.configureScope(ClearTypeScopeConfigurer.INSTANCE);
        }

        /**
         * Follows the same set, capture, clear order as reportException. Note the argument order
         * differs: the configurer takes action, activityUuid, actionLog, not this method's action,
         * actionLog, activityUuid.
         */
        public final void reportActionException(Throwable throwable, String action, String actionLog, String activityUuid) {
            Intrinsics.checkNotNullParameter(throwable, "throwable");
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(actionLog, "actionLog");
            Intrinsics.checkNotNullParameter(activityUuid, "activityUuid");
            if (!isReportingEnabled()) {
                enableReporting();
            }
            Sentry.configureScope(new ActionLogScopeConfigurer(action, activityUuid, actionLog));
            Sentry.captureException(throwable);
            Sentry.configureScope(ClearActionLogScopeConfigurer.INSTANCE);
        }

        /**
         * The tags set depend on the throwable's class, but ClearSyncScopeConfigurer removes every
         * key that may have been set, whichever class it was.
         */
        public final void reportSyncException(Throwable throwable, String syncSessionId) {
            Intrinsics.checkNotNullParameter(throwable, "throwable");
            Intrinsics.checkNotNullParameter(syncSessionId, "syncSessionId");
            if (!isReportingEnabled()) {
                enableReporting();
            }
            Sentry.configureScope(new SyncExceptionScopeConfigurer(syncSessionId, throwable));
            Sentry.captureException(throwable);
            Sentry.configureScope(ClearSyncScopeConfigurer.INSTANCE);
        }


        /**
         * The user_id tag is set before the flag, and none of the clearing configurers remove it,
         * so it stays on every later event.
         */
        public final void enableReporting() {
            Sentry.configureScope(UserIdScopeConfigurer.INSTANCE);
            setReportingEnabled(true);
        }

        public final boolean isReportingEnabled() {
            return SentryUtils.getEnabled();
        }

        public final void setReportingEnabled(boolean value) {
            SentryUtils.setEnabled(value);
        }

        private Companion() {
        }

    }
}
