/*
 * Gathers retention components into a set and hands that same set to a new RetentionPlan on build.
 * Equal components are kept once, and adding order is not kept.
 */
package com.instabug.library.internal.dataretention;

import com.instabug.library.internal.dataretention.core.RetentionComponent;

import java.util.HashSet;
import java.util.Set;

public class RetentionBuilder {
    private final Set components = new HashSet();

    RetentionBuilder() {
    }

    public RetentionBuilder addComponent(RetentionComponent component) {
        this.components.add(component);
        return this;
    }

    public RetentionPlan build() {
        return new RetentionPlan(this.components);
    }
}
