package com.ixsatra.app.utils;

import io.sentry.y0;

import unnamed.iu2;
import unnamed.Intrinsics;

final class ClearSyncScopeConfigurer implements iu2 {
    public static final ClearSyncScopeConfigurer INSTANCE = new ClearSyncScopeConfigurer();

    @Override
    public final void a(y0 scope) {
        Intrinsics.g(scope, "scope");
        // Removes every key SyncExceptionScopeConfigurer may set, including keys it sets only for
        // some exception types. All go through t to match its v calls.
        scope.t("sync_session_id");
        scope.t("type");
        scope.t("subtype");
        scope.t("error_code");
        scope.t("error_message");
        scope.t("server_error_code");
        scope.t("server_error_message");
    }

    ClearSyncScopeConfigurer() {
    }
}
