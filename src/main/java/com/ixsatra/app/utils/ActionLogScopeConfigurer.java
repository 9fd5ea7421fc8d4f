package com.ixsatra.app.utils;

import io.sentry.y0;

import unnamed.iu2;
import unnamed.Intrinsics;

final class ActionLogScopeConfigurer implements iu2 {
    final String activityUuid;
    final String actionLog;
    final String action;

    @Override
    public final void a(y0 scope) {
        Intrinsics.g(scope, "scope");
        // type is fixed here and uses v, as the caller-given type does elsewhere. The other three
        // keys use u, and reportActionException requires all three to be non-null.
        scope.v("type", "log_action_exception");
        scope.u("action", action);
        scope.u("activity_uuid", activityUuid);
        scope.u("action_log", actionLog);
    }

    ActionLogScopeConfigurer(String action, String activityUuid, String actionLog) {
        this.action = action;
        this.activityUuid = activityUuid;
        this.actionLog = actionLog;
    }
}
