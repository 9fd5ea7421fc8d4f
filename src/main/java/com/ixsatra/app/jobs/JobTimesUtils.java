/*
 * Holds no members; its private constructor runs once, when the class loads.
 */
package com.ixsatra.app.jobs;

public final class JobTimesUtils {
    static {
        new JobTimesUtils();
    }

    private JobTimesUtils() {
    }
}
