/*
 * Reacts to a logging level resolved by SettingsResolver. It applies the level to the SDK logger,
 * and for level 0 runs a DataRetentionAction built from the default FilesRetentionPolicy through a
 * new ActionsOrchestrator.
 */
package com.instabug.library.internal.resolver;

import com.instabug.library.internal.dataretention.files.FilesRetentionPolicy;
import com.instabug.library.internal.orchestrator.ActionsOrchestrator;
import com.instabug.library.internal.orchestrator.DataRetentionAction;
import com.instabug.library.util.InstabugSDKLogger;

class DataRetentionResolverListener implements ResolverListener {
    DataRetentionResolverListener(SettingsResolver settingsResolver) {
    }

    @Override // com.instabug.library.internal.resolver.ResolverListener
    public void onResolved(int level) {
        InstabugSDKLogger.setLoggingLevel(level);
        // A level of 0 triggers cleanup of the stored disk logs.
        if (level == 0) {
            ActionsOrchestrator orchestrator = ActionsOrchestrator.create();
            orchestrator.addAction(new DataRetentionAction(FilesRetentionPolicy.createDefault())).orchestrate();
        }
    }
}
