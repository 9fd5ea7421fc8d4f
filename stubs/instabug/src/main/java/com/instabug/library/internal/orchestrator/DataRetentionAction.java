package com.instabug.library.internal.orchestrator;

import com.instabug.library.internal.dataretention.RetentionPlan;
import com.instabug.library.internal.dataretention.core.RetentionComponent;

/** Stand-in for the bug-reporting SDK's core: disposes what one retention component selects. */
public class DataRetentionAction implements Runnable {
    private final RetentionComponent component;

    public DataRetentionAction(RetentionComponent component) {
        this.component = component;
    }

    @Override
    public void run() {
        RetentionPlan.newBuilder().addComponent(component).build().buildTask().dispose();
    }
}
