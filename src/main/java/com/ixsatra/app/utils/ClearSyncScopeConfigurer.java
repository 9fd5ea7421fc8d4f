package com.ixsatra.app.utils;

import io.sentry.IScope;

import io.sentry.ScopeCallback;
import kotlin.jvm.internal.Intrinsics;

final class ClearSyncScopeConfigurer implements ScopeCallback {
    public static final ClearSyncScopeConfigurer INSTANCE = new ClearSyncScopeConfigurer();

    @Override
    public final void run(IScope scope) {
        Intrinsics.checkNotNullParameter(scope, "scope");
        // Removes every key SyncExceptionScopeConfigurer may set, including keys it sets only for
        // some exception types. All go through removeTag to match its setTag calls.
        scope.removeTag("sync_session_id");
        scope.removeTag("type");
        scope.removeTag("subtype");
        scope.removeTag("error_code");
        scope.removeTag("error_message");
        scope.removeTag("server_error_code");
        scope.removeTag("server_error_message");
    }

    ClearSyncScopeConfigurer() {
    }
}
