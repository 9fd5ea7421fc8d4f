package com.instabug.library.internal.orchestrator;

import com.instabug.library.util.threading.PoolProvider;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the bug-reporting SDK's core: runs a list of actions in order off the caller's thread. */
public class ActionsOrchestrator {
    private final List<Runnable> actions = new ArrayList<>();

    public static ActionsOrchestrator create() {
        return new ActionsOrchestrator();
    }

    public ActionsOrchestrator addAction(Runnable action) {
        actions.add(action);
        return this;
    }

    public void orchestrate() {
        final List<Runnable> toRun = new ArrayList<>(actions);
        PoolProvider.execute(() -> {
            for (Runnable action : toRun) action.run();
        });
    }
}
