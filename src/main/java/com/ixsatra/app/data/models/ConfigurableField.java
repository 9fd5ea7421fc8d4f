/*
 * Holds one typed field entry: a required type, an optional id and a value that can still change
 * after construction. The Kotlin-style default constructor fills an omitted id with null and an
 * omitted value with the empty string. equals, hashCode and toString all cover the same three
 * fields, so changing the value through setValue also changes equality and the hash.
 */
package com.ixsatra.app.data.models;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ConfigurableField {
    private final String type;
    private final String id;
    private String value;

    public ConfigurableField(String type, String id, String value) {
        Intrinsics.checkNotNullParameter(type, "type");
        this.type = type;
        this.id = id;
        this.value = value;
    }

    public final String getId() {
        return id;
    }

    public final String getType() {
        return type;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    // Default-arguments constructor: set bits in mask mark omitted id (2) and value (4).
    public ConfigurableField(String type, String id, String value, int mask, DefaultConstructorMarker marker) {
        // Example: mask 6 sets both bits and gives (type, null, "") whatever id and value were
        // passed; mask 0 passes all three through unchanged.
        this(type, (mask & 2) != 0 ? null : id, (mask & 4) != 0 ? "" : value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ConfigurableField) {
                ConfigurableField configurableField = (ConfigurableField) obj;
                // Intrinsics.areEqual compares null-safely, so two fields whose ids are both null
                // still count as equal.
                if (Intrinsics.areEqual(this.type, configurableField.type) && Intrinsics.areEqual(this.id, configurableField.id) && Intrinsics.areEqual(this.value, configurableField.value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String type = this.type;
        // Folds the fields as (type*31 + id)*31 + value, with a null field counting as 0.
        int hashCode = (type != null ? type.hashCode() : 0) * 31;
        String id = this.id;
        int hashCode2 = (hashCode + (id != null ? id.hashCode() : 0)) * 31;
        String value = this.value;
        return hashCode2 + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ConfigurableField(type=" + this.type + ", id=" + this.id + ", value=" + this.value + ")";
    }
}
