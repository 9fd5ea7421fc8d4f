package com.instabug.apm.handler.experiment;

import unnamed.ConstructorMarker;

public final class ExperimentHandlerUtils {

    private ExperimentHandlerUtils() {

    }

    /**
     * Public constructor taking a ConstructorMarker. It only delegates to the private one.
     */
    public ExperimentHandlerUtils(ConstructorMarker marker) {
        this();
    }
}
