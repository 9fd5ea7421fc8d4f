/*
 * Tags the shared scope with user_id from the app settings. Only enableReporting applies it, and
 * no clearing configurer removes it.
 */
package com.ixsatra.app.utils;

import com.ixsatra.app.FAApplication;

import io.sentry.IScope;

import io.sentry.ScopeCallback;
import kotlin.jvm.internal.Intrinsics;

final class UserIdScopeConfigurer implements ScopeCallback {
    public static final UserIdScopeConfigurer INSTANCE = new UserIdScopeConfigurer();

    @Override
    public final void run(IScope scope) {
        Intrinsics.checkNotNullParameter(scope, "scope");
        Settings settings = FAApplication.getSettings();
        // Throws at once if the settings are null, before any tag is set.
        Intrinsics.checkNotNullExpressionValue(settings, "FAApplication.getSettings()");
        scope.setTag("user_id", settings.getUserUuidOrMobile());
    }

    UserIdScopeConfigurer() {
    }
}
