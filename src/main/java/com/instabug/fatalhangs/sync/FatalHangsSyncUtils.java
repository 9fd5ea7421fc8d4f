/*
 * Holder with no members; its marker constructor simply delegates to the private one.
 */
package com.instabug.fatalhangs.sync;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FatalHangsSyncUtils {

    private FatalHangsSyncUtils() {
    }

    public FatalHangsSyncUtils(DefaultConstructorMarker marker) {
        this();
    }
}
