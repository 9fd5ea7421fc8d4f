package com.ixsatra.app.utils;

import io.sentry.IScope;

import io.sentry.ScopeCallback;
import kotlin.jvm.internal.Intrinsics;

final class ClearActionLogScopeConfigurer implements ScopeCallback {
    public static final ClearActionLogScopeConfigurer INSTANCE = new ClearActionLogScopeConfigurer();

    @Override
    public final void run(IScope scope) {
        Intrinsics.checkNotNullParameter(scope, "scope");
        // Mirrors ActionLogScopeConfigurer: type goes through removeTag and the three setExtra keys
        // go through removeExtra.
        // Keep both classes in step when adding keys.
        scope.removeTag("type");
        scope.removeExtra("action");
        scope.removeExtra("activity_uuid");
        scope.removeExtra("action_log");
    }

    ClearActionLogScopeConfigurer() {
    }
}
