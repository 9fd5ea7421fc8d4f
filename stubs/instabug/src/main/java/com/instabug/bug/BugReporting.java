package com.instabug.bug;

/**
 * Stand-in for the bug-reporting SDK's core: the report types (0 bug, 1 feedback, 2 question) that
 * its invocation offers.
 */
public class BugReporting {
    private static volatile int[] reportTypes = {0, 1, 2};

    public static void setReportTypes(int... types) {
        reportTypes = types.clone();
    }

    public static void a(int... types) {
        setReportTypes(types);
    }

    public static int[] getReportTypes() {
        return reportTypes.clone();
    }
}
