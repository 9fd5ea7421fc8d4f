package com.ixsatra.app.utils;

import com.ixsatra.app.FAApplication;

import io.sentry.y0;

import unnamed.iu2;
import unnamed.Intrinsics;

final class UserIdScopeConfigurer implements iu2 {
    public static final UserIdScopeConfigurer INSTANCE = new UserIdScopeConfigurer();

    @Override
    public final void a(y0 scope) {
        Intrinsics.g(scope, "scope");
        Settings settings = FAApplication.getSettings();
        Intrinsics.f(settings, "FAApplication.getSettings()");
        // This configurer is passed on only from enableReporting, so later reports do not pass it
        // again while the flag stays true.
        scope.v("user_id", settings.getUserUuidOrMobile());
    }

    UserIdScopeConfigurer() {
    }
}
