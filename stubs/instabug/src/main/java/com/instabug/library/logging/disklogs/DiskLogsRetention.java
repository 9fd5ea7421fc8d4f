package com.instabug.library.logging.disklogs;

import android.content.Context;

import com.instabug.library.internal.dataretention.core.RetentionPolicy;
import com.instabug.library.internal.dataretention.files.FileMetadata;
import com.instabug.library.internal.dataretention.files.logs.LogsRetentionFactory;
import com.instabug.library.model.LoggingSettings;
import com.instabug.library.settings.SettingsManager;

import org.json.JSONException;

import java.io.File;

/**
 * Stand-in for the bug-reporting SDK's core: the SDK's disk logs (files/instabug/logs). While logging
 * is off (level 0) every log file older than now is disposed; otherwise none (maxAge of 0).
 */
public class DiskLogsRetention {
    public static File getLogsDirectory(Context context) {
        return new File(context.getFilesDir(), "instabug/logs");
    }

    public static FileMetadata create(Context context) {
        // the persisted logging settings (SettingsResolver stores them before it tells its listener)
        boolean loggingOff = false;
        String cached = SettingsManager.getInstance().getLoggingSettings();
        if (cached != null) {
            LoggingSettings settings = new LoggingSettings();
            try {
                settings.fromJsonString(cached);
                loggingOff = settings.getLevel() == 0;
            } catch (JSONException e) {
                // unreadable settings keep the logs
            }
        }
        RetentionPolicy policy = new RetentionPolicy(false, loggingOff ? System.currentTimeMillis() : 0);
        return new LogsRetentionFactory().create(getLogsDirectory(context).getPath(), policy);
    }
}
