package com.ixsatra.app.utils;

import io.sentry.IScope;

import io.sentry.ScopeCallback;
import kotlin.jvm.internal.Intrinsics;

final class ActionLogScopeConfigurer implements ScopeCallback {
    final String activityUuid;
    final String actionLog;
    final String action;

    @Override
    public final void run(IScope scope) {
        Intrinsics.checkNotNullParameter(scope, "scope");
        // type is fixed here and set with setTag, as the caller-given type is elsewhere. The other
        // three keys use setExtra, and reportActionException requires all three to be non-null.
        scope.setTag("type", "log_action_exception");
        scope.setExtra("action", action);
        scope.setExtra("activity_uuid", activityUuid);
        scope.setExtra("action_log", actionLog);
    }

    ActionLogScopeConfigurer(String action, String activityUuid, String actionLog) {
        this.action = action;
        this.activityUuid = activityUuid;
        this.actionLog = actionLog;
    }
}
