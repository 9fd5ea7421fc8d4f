package com.instabug.apm.handler.experiment;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ExperimentHandlerUtils {

    private ExperimentHandlerUtils() {

    }

    /**
     * Public constructor taking a DefaultConstructorMarker. It only delegates to the private one.
     */
    public ExperimentHandlerUtils(DefaultConstructorMarker marker) {
        this();
    }
}
