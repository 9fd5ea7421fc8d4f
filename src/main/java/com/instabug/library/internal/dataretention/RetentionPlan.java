/*
 * Holds the set of retention components from RetentionBuilder and merges every disposable that
 * each component's getFiles returns into one CompositeDisposable. createDefault instead builds the
 * deprecated row cleaner from the user entry and the plugins' entries.
 */
package com.instabug.library.internal.dataretention;

import com.instabug.library.core.plugin.PluginsManager;
import com.instabug.library.internal.dataretention.core.CompositeDisposable;
import com.instabug.library.internal.dataretention.core.RetentionComponent;
import com.instabug.library.internal.dataretention.core.RetentionDisposable;
import com.instabug.library.user.UserManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Set;

public final class RetentionPlan {
    final Set components;

    RetentionPlan(Set components) {
        this.components = components;
    }

    public static RetentionBuilder newBuilder() {
        return new RetentionBuilder();
    }

    @Deprecated
    public static RetentionCleaner createDefault() {
        // The user entry is added first, then the plugin entries, so cleanAll handles the user
        // table first.
        ArrayList entries = new ArrayList();
        entries.add(UserManager.getRetentionEntry());
        entries.addAll(PluginsManager.getDataRetentionEntries());
        return new RetentionCleaner(entries);
    }

    public RetentionDisposable buildTask() {
        // Components usually come from a HashSet, so the order of disposables across components is
        // not fixed.
        LinkedList disposables = new LinkedList();
        for (RetentionComponent retentionComponent : (Set<RetentionComponent>) this.components) {
            disposables.addAll(retentionComponent.getFiles());
        }
        return new CompositeDisposable(disposables);
    }
}
