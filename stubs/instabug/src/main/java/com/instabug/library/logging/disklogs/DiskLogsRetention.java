package com.instabug.library.logging.disklogs;

import android.content.Context;

import com.instabug.library.internal.dataretention.core.RetentionPolicy;
import com.instabug.library.internal.dataretention.files.FileMetadata;
import com.instabug.library.internal.dataretention.files.logs.LogsRetentionFactory;
import com.instabug.library.internal.resolver.SettingsResolver;
import com.instabug.library.model.LoggingSettings;

import java.io.File;

/**
 * Stand-in for the bug-reporting SDK's core: the SDK's disk logs (files/instabug/logs). While logging
 * is off (level 0) every log file is disposed; otherwise none (maxAge of now).
 */
public class DiskLogsRetention {
    public static File getLogsDirectory(Context context) {
        return new File(context.getFilesDir(), "instabug/logs");
    }

    public static FileMetadata create(Context context) {
        LoggingSettings settings = SettingsResolver.getInstance().getSettings();
        boolean loggingOff = settings != null && settings.getLevel() == 0;
        RetentionPolicy policy = new RetentionPolicy(false, loggingOff ? 0 : System.currentTimeMillis());
        return new LogsRetentionFactory().create(getLogsDirectory(context).getPath(), policy);
    }
}
