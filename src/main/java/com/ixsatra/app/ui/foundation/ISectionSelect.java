package com.ixsatra.app.ui.foundation;

/**
 * A screen that opens on one of several sections; SectionType names them (written for this build
 * from its callers in IntentGeneratorKt).
 */
public interface ISectionSelect {

    final class SectionType {

        private SectionType() {
        }

        public static int getJobOverview() {
            return 0;
        }

        public static int getJobCustomer() {
            return 1;
        }
    }
}
