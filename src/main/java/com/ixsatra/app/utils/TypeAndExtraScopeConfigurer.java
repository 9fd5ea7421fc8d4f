package com.ixsatra.app.utils;

import io.sentry.y0;

import unnamed.iu2;
import unnamed.Intrinsics;

final class TypeAndExtraScopeConfigurer implements iu2 {
    final String type;
    final String extraData;

    @Override
    public final void a(y0 scope) {
        Intrinsics.g(scope, "scope");
        scope.v("type", type);
        // A null extraData adds no extra_data key. ClearTypeScopeConfigurer removes that key
        // either way.
        if (extraData != null) {
            scope.u("extra_data", extraData);
        }

    }

    TypeAndExtraScopeConfigurer(String type, String extraData) {
        this.type = type;
        this.extraData = extraData;
    }
}
