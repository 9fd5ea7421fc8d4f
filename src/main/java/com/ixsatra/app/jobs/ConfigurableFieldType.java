/*
 * A closed set of field kinds, each a single shared instance with a string key, "custom_field" or
 * "core_field". The private constructor limits subclasses to the nested ones, so kinds can be
 * compared by identity.
 */
package com.ixsatra.app.jobs;

public abstract class ConfigurableFieldType {
    private final String key;

    private ConfigurableFieldType(String key) {
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }

    public static final class CustomField extends ConfigurableFieldType {
        public static final CustomField instance = new CustomField();

        private CustomField() {
            super("custom_field");
        }
    }

    public static final class CoreField extends ConfigurableFieldType {
        public static final CoreField instance = new CoreField();

        private CoreField() {
            super("core_field");
        }
    }
}
