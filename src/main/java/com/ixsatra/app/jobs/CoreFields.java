/*
 * Core field identifiers follow the same singleton-with-key pattern; Description, with the key
 * "description", is the only one here.
 */
package com.ixsatra.app.jobs;

public abstract class CoreFields {
    private final String key;

    private CoreFields(String key) {
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }

    public static final class Description extends CoreFields {
        public static final Description instance = new Description();

        private Description() {
            super("description");
        }
    }
}
