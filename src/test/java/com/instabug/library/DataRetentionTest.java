/*
 * Checks data retention against the running library: disk logs are removed at start when the
 * stored logging level is 0, and again once the settings resolver turns the level back to 0. A
 * files retention run at level 2 leaves a new log in place. The default plan drops users last seen
 * more than thirty days ago. Each test starts the library with AppInstabug.initInstabug, and the
 * helpers create log files and user rows directly.
 */
package com.instabug.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.instabug.AppInstabug;
import com.instabug.library.internal.dataretention.RetentionPlan;
import com.instabug.library.internal.dataretention.files.FilesRetentionPolicy;
import com.instabug.library.internal.resolver.SettingsResolver;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.logging.disklogs.DiskLogsRetention;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataRetentionTest {
    /**
     * Must be long: 31 * DAY is 2,678,400,000, past int's maximum of 2,147,483,647.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Creates an empty file in the logs directory, making the directory first; the test fails if a
     * file of that name already exists.
     */
    private static File logFile(Context context, String name) throws Exception {
        File file = new File(DiskLogsRetention.getLogsDirectory(context), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void theStartDropsTheDiskLogsWhileLoggingIsOffAndTheResolverWhenItTurnsOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Written with commit, before the start, so that initialisation reads a logging level of
        // 0.
        context.getSharedPreferences("instabug_settings", Context.MODE_PRIVATE).edit()
                .putString("logging_settings", "{\"level\":0}").commit();
        File old = logFile(context, "old.log");

        AppInstabug.initInstabug();
        assertFalse(old.exists());

        SettingsResolver.getInstance().updateSettings(new JSONObject("{\"level\":2}"));
        File kept = logFile(context, "kept.log");
        // At level 2, a task built from the default files policy must not touch the new log.
        RetentionPlan.newBuilder().addComponent(FilesRetentionPolicy.createDefault())
                .build().buildTask().dispose();
        assertTrue(kept.exists());

        SettingsResolver.getInstance().updateSettings(new JSONObject("{\"level\":0}"));
        // The test waits for the deletion through AppInstabug.await rather than checking at once.
        assertTrue(AppInstabug.await(() -> !kept.exists()));
    }

    private static void user(SQLiteDatabaseWrapper db, String uuid, long lastSeen) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("last_seen", lastSeen);
        db.insert("user_table", null, values);
    }

    @Test
    public void removesUsersNotSeenForThirtyDays() {
        AppInstabug.initInstabug();
        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();
        long now = System.currentTimeMillis();
        // One day on each side of the thirty-day limit; the zero stamp must survive rather than
        // count as very old.
        user(db, "gone", now - 31 * DAY);
        user(db, "recent", now - 29 * DAY);
        user(db, "never-stamped", 0);

        RetentionPlan.createDefault().cleanAll();

        List<String> users = new ArrayList<>();
        // Only the uuids are read, sorted by uuid.
        try (Cursor cursor = db.query("user_table", new String[]{"uuid"}, null, null, null, null, "uuid")) {
            while (cursor.moveToNext()) users.add(cursor.getString(0));
        }
        // with the device's own user, recorded at the start
        assertEquals(3, users.size());
        assertTrue(users.contains("recent"));
        assertTrue(users.contains("never-stamped"));
        assertFalse(users.contains("gone"));
    }
}
