package com.ixsatra.app.utils;

import io.sentry.IScope;

import io.sentry.ScopeCallback;
import kotlin.jvm.internal.Intrinsics;

final class ClearTypeScopeConfigurer implements ScopeCallback {
    public static final ClearTypeScopeConfigurer INSTANCE = new ClearTypeScopeConfigurer();

    @Override
    public final void run(IScope scope) {
        Intrinsics.checkNotNullParameter(scope, "scope");
        // Each key goes through removeTag or removeExtra to match the setTag or setExtra call that TypeAndExtraScopeConfigurer
        // used for it.
        scope.removeTag("type");
        scope.removeExtra("extra_data");
    }

    ClearTypeScopeConfigurer() {
    }
}
