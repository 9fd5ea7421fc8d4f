package com.ixsatra.app.utils;

import io.sentry.y0;

import unnamed.iu2;
import unnamed.Intrinsics;

final class ClearTypeScopeConfigurer implements iu2 {
    public static final ClearTypeScopeConfigurer INSTANCE = new ClearTypeScopeConfigurer();

    @Override
    public final void a(y0 scope) {
        Intrinsics.g(scope, "scope");
        // Each key goes through t or s to match the v or u call that TypeAndExtraScopeConfigurer
        // used for it.
        scope.t("type");
        scope.s("extra_data");
    }

    ClearTypeScopeConfigurer() {
    }
}
