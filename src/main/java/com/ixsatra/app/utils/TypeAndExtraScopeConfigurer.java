/*
 * Sets the caller's type as a tag and, when given, extra_data as an extra.
 * ClearTypeScopeConfigurer removes both keys after capture.
 */
package com.ixsatra.app.utils;

import io.sentry.IScope;

import io.sentry.ScopeCallback;
import kotlin.jvm.internal.Intrinsics;

final class TypeAndExtraScopeConfigurer implements ScopeCallback {
    final String type;
    final String extraData;

    @Override
    public final void run(IScope scope) {
        Intrinsics.checkNotNullParameter(scope, "scope");
        scope.setTag("type", type);
        // A null extraData sets nothing, leaving the key off the event.
        if (extraData != null) {
            scope.setExtra("extra_data", extraData);
        }

    }

    TypeAndExtraScopeConfigurer(String type, String extraData) {
        this.type = type;
        this.extraData = extraData;
    }
}
