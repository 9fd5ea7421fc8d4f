package com.instabug.terminations;

/** Stand-in for the bug-reporting SDK's core: records when a session started (its name was lost). */
public final class a {
    public static void b(TerminationsStore store, long startedAt) {
        store.setSessionStartedAt(startedAt);
    }
}
