package com.ixsatra.app.utils;

import io.sentry.d1;

import unnamed.Intrinsics;

/**
 * Static entry points that forward to companion. The enabled flag is process-wide and starts
 * false, so the first report in a process runs enableReporting.
 */
public final class SentryUtils {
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

    public static final Companion companion = new Companion();

    public static final class Companion {

        /**
         * throwable and type must be non-null, while extraData may be null. The type configurer
         * goes to d1.g before the throwable goes to d1.d, and the clearing configurer goes after
         * it, so these keys are not left for later reports.
         */
        public final void reportException(Throwable throwable, String type, String extraData) {
            Intrinsics.g(throwable, "throwable");
            Intrinsics.g(type, "type");
            if (!isReportingEnabled()) {
                enableReporting();
            }
            d1.g(new TypeAndExtraScopeConfigurer(type, extraData));
            d1.d(throwable);
            d1.g(ClearTypeScopeConfigurer.INSTANCE);
        }

        public final void reportActionException(Throwable throwable, String action, String actionLog, String activityUuid) {
            Intrinsics.g(throwable, "throwable");
            Intrinsics.g(action, "action");
            Intrinsics.g(actionLog, "actionLog");
            Intrinsics.g(activityUuid, "activityUuid");
            if (!isReportingEnabled()) {
                enableReporting();
            }
            d1.g(new ActionLogScopeConfigurer(action, activityUuid, actionLog));
            d1.d(throwable);
            d1.g(ClearActionLogScopeConfigurer.INSTANCE);
        }

        public final void reportSyncException(Throwable throwable, String syncSessionId) {
            Intrinsics.g(throwable, "throwable");
            Intrinsics.g(syncSessionId, "syncSessionId");
            if (!isReportingEnabled()) {
                enableReporting();
            }
            // The throwable also goes to the configurer, which reads subtype and error details
            // from it.
            d1.g(new SyncExceptionScopeConfigurer(syncSessionId, throwable));
            d1.d(throwable);
            d1.g(ClearSyncScopeConfigurer.INSTANCE);
        }


        /**
         * Reports call this only while the flag is false, so UserIdScopeConfigurer is passed on
         * again only after the flag is set back to false.
         */
        public final void enableReporting() {
            d1.g(UserIdScopeConfigurer.INSTANCE);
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
