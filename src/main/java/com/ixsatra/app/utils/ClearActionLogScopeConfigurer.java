package com.ixsatra.app.utils;

import io.sentry.y0;

import unnamed.iu2;
import unnamed.Intrinsics;

final class ClearActionLogScopeConfigurer implements iu2 {
    public static final ClearActionLogScopeConfigurer INSTANCE = new ClearActionLogScopeConfigurer();

    @Override
    public final void a(y0 scope) {
        Intrinsics.g(scope, "scope");
        // Mirrors ActionLogScopeConfigurer: type goes through t and the three u keys go through s.
        // Keep both classes in step when adding keys.
        scope.t("type");
        scope.s("action");
        scope.s("activity_uuid");
        scope.s("action_log");
    }

    ClearActionLogScopeConfigurer() {
    }
}
