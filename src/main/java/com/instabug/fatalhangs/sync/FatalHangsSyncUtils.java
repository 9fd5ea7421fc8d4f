package com.instabug.fatalhangs.sync;

import unnamed.ConstructorMarker;

public final class FatalHangsSyncUtils {

    private FatalHangsSyncUtils() {
    }

    /**
     * Delegates to the private constructor; the marker argument is ignored.
     */
    public FatalHangsSyncUtils(ConstructorMarker marker) {
        this();
    }
}
