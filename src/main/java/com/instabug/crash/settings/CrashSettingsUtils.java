/*
 * Empty class whose public marker-taking constructor only delegates to the private one.
 */
package com.instabug.crash.settings;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CrashSettingsUtils {
    private CrashSettingsUtils() {
        super();
    }

    public CrashSettingsUtils(DefaultConstructorMarker marker) {
        this();
    }
}
