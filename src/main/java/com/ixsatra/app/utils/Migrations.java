/*
 * Static migration steps each reshape one part of the app's SQLite schema or data through the
 * SQLiteDatabase they are given, and most also take the IxsaTraDatabase whose create methods
 * supply current table and index definitions. The steps follow a few patterns: column adds guarded
 * by SqlUtils.columnExists, rename-create-copy-drop rebuilds, SqlUtils.dropColumn calls fed three
 * statement callbacks, and cursor loops that rewrite row data. The methods share nothing but the
 * database, yet several read columns or tables that another step adds or removes, so their call
 * order matters. Some steps catch and record failures; others let them propagate.
 */
package com.ixsatra.app.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixsatra.app.FAConstants;
import com.ixsatra.app.data.db.IxsaTraDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains static methods to be used when migrating to a new database version.
 */
public class Migrations {

    /**
     * Copies each JSON string kept in the CustomFields table onto the custom_fields column of the
     * Activity or Asset row whose uuid equals the stored record_ref. Both tables are handled in
     * one transaction. Any exception skips setTransactionSuccessful, so endTransaction rolls back
     * the column adds and every update, and the exception still reaches the caller. CustomFields
     * must still exist when this runs, so it comes before dropCustomFieldsTable.
     */
    public static void migrateCustomFields(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            for (String table : Arrays.asList("Activity", "Asset"))  {
                // The column is added before any update so that the ContentValues written below
                // have a target column in this table.
                SqlUtils.addColumnIfMissing(db, table, "custom_fields", "TEXT");

                // The map is rebuilt for each table, so the Asset pass does not reuse what the
                // Activity pass read.
                Map<String, String> customFieldsOfRecord = new HashMap<>();

                // The whole CustomFields table is read on each pass with no filter. A row names
                // only a record uuid, not the table that owns it, so the per-uuid lookup below
                // decides where it belongs.
                Cursor customFieldsCursor = db.query(
                        "CustomFields",
                        new String[]{"record_ref", "custom_fields"},
                        null, null, null, null, null);
                if (customFieldsCursor != null) {
                    try {
                        if (customFieldsCursor.moveToFirst()) {
                            while (!customFieldsCursor.isAfterLast()) {
                                String uuid = CursorUtils.getString(customFieldsCursor, "record_ref");
                                String customFieldsString =
                                        CursorUtils.getString(customFieldsCursor, "custom_fields");
                                // Rows whose custom_fields is null never enter the map, so the
                                // matching record is not updated from them.
                                if (customFieldsString != null) {
                                    // If two CustomFields rows share a record_ref, put keeps the
                                    // one read later in cursor order.
                                    customFieldsOfRecord.put(uuid, customFieldsString);
                                }
                                customFieldsCursor.moveToNext();
                            }
                        }
                    } finally {
                        customFieldsCursor.close();
                    }
                }

                String[] projection = {"_id"};
                for (String uuid : customFieldsOfRecord.keySet()) {
                    String selectStr = "uuid=?";
                    String[] selectArgs = {uuid};
                    // Only the row count is used; the projected _id is never read.
                    Cursor cursor = db.query(table, projection, selectStr, selectArgs, null, null, null);
                    int count = cursor.getCount();
                    cursor.close();
                    Log.d("Migrations", "count is " + count);

                    // Exactly one match is required. A uuid that belongs to the other table gives
                    // 0 here and is skipped, and a uuid matching several rows is also left alone.
                    // For example, a record_ref found in Activity yields count 1 in the Activity
                    // pass and 0 in the Asset pass.
                    if (count == 1) {
                        ContentValues values = new ContentValues();
                        values.put("custom_fields", customFieldsOfRecord.get(uuid));
                        db.update(table, values, selectStr, selectArgs);
                    }
                }

            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds a unit_cost column to Bind and Accomplished when getColumnNames lacks it, then sets
     * unit_cost to 0 on every Product and Task row. Product and Task are not given the column
     * here, so it must already exist on them. Otherwise execSQL throws, the transaction rolls back
     * and the exception reaches the caller. On a rerun the column adds are skipped, but the reset
     * to 0 is repeated.
     */
    public static void addUnitCostColumns(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.getColumnNames(db, "Bind").contains("unit_cost")) {
                db.execSQL("ALTER TABLE Bind ADD COLUMN unit_cost DECIMAL;");
            }
            if (!SqlUtils.getColumnNames(db, "Accomplished").contains("unit_cost")) {
                db.execSQL("ALTER TABLE Accomplished ADD COLUMN unit_cost DECIMAL;");
            }
            db.execSQL("UPDATE Product SET unit_cost=0;");
            db.execSQL("UPDATE Task SET unit_cost=0;");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Moves the prices of Product, Task, Accomplished and Bind from unit_cost to a unit_price
     * column by rebuilding each table. The old tables must hold unit_cost, which for Bind and
     * Accomplished comes from addUnitCostColumns. A failure is caught and recorded.
     * setTransactionSuccessful is then skipped, so all four rebuilds roll back together, but the
     * caller gets no exception and no other sign that the tables are unchanged.
     */
    public static void rebuildTablesWithUnitPrice(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // Each table is renamed, recreated from the IxsaTraDatabase schema, refilled with
            // its _id values kept, and the old copy dropped. Each old unit_cost value lands in the
            // new unit_price column. A Temp table left over from an earlier run would make the
            // rename fail.
            db.execSQL("ALTER TABLE Product RENAME TO ProductTemp;");
            ixsaTraDatabase.createProductTable(db);
            // Columns are listed by name on both sides. The new table may therefore order its
            // columns differently or have extra ones, which take their defaults. Any old column
            // not listed, including unit_cost itself, disappears with the Temp copy.
            String query = "INSERT INTO Product(_id,uuid,owner,name,description,unit_price,taxable) ";
            query += "SELECT _id,uuid,owner,name,description,unit_cost,taxable FROM ProductTemp";
            db.execSQL(query);
            db.execSQL("DROP TABLE ProductTemp;");

            db.execSQL("ALTER TABLE Task RENAME TO TaskTemp;");
            ixsaTraDatabase.createTaskTable(db);
            // Each insert must name only columns that both the Temp table and the freshly created
            // table have; here Task also carries mandatory, and Accomplished below carries
            // position, attachments and done.
            query = "INSERT INTO Task(_id,uuid,owner,name,description,unit_price,taxable,mandatory) ";
            query += "SELECT _id,uuid,owner,name,description,unit_cost,taxable,mandatory FROM TaskTemp";
            db.execSQL(query);
            db.execSQL("DROP TABLE TaskTemp;");

            db.execSQL("ALTER TABLE Accomplished RENAME TO AccTemp;");
            ixsaTraDatabase.createAccomplishedTable(db);
            query = "INSERT INTO Accomplished(_id,uuid,activity_ref,task_ref,position,description,attachments,done,unit_price) ";
            query += "SELECT _id,uuid,activity_ref,task_ref,position,description,attachments,done,unit_cost FROM AccTemp";
            db.execSQL(query);
            db.execSQL("DROP TABLE AccTemp;");

            db.execSQL("ALTER TABLE Bind RENAME TO BindTemp;");
            // The insert below writes task_ref, so the Bind table built with FALSE must have that
            // column; rebuildBindWithoutTaskRef later rebuilds Bind with TRUE and drops it.
            ixsaTraDatabase.createBindTable(db, IxsaTraDatabase.WithRemovedBindTaskRef.FALSE);
            query = "INSERT INTO Bind(_id,uuid,task_ref,product_ref,accomplished_ref,quantity,unit_price) ";
            query += "SELECT _id,uuid,task_ref,product_ref,accomplished_ref,quantity,unit_cost FROM BindTemp";
            db.execSQL(query);
            db.execSQL("DROP TABLE BindTemp;");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            CrashReporting.recordException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds the invoiced column to Activity only when columnExists reports it absent, so a second
     * run changes nothing. Existing rows get null, since no default is declared.
     */
    public static void addActivityInvoicedColumn(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Activity", "invoiced")) {
                db.execSQL("ALTER TABLE Activity ADD COLUMN invoiced BOOLEAN;");
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds Activity from the current schema and copies the listed columns across, keeping each
     * _id. It opens no transaction of its own, so the rename, create, copy and drop are atomic
     * only if the caller wraps them in one. Every listed column must exist both in the old
     * Activity and in the table createActivityTable builds. A missing one makes the insert throw
     * after the rename, leaving the data in JobTemp.
     */
    public static void rebuildActivityTable(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Activity RENAME TO JobTemp;");
        ixsaTraDatabase.createActivityTable(db, IxsaTraDatabase.WithRemovedJobToSend.FALSE);

        // toSend is copied here, so the table created with WithRemovedJobToSend.FALSE must still
        // have it. Old columns not listed are not carried over.
        String query = "INSERT INTO Activity(_id,uuid,owner,contact_ref,location_ref,job_id,scheduled_datetime," +
                "started_datetime,completed_datetime,description,pause_history_str,state,substate," +
                "signature_base64,pre_signature_base64,started_lat,started_lng,completed_lat," +
                "completed_lng,quote_state,quote_reject_reason,jobref_uuid,send_quote,auto_invoice,toSend)" +
                " SELECT _id,uuid,owner,contact_ref,location_ref,job_id,scheduled_datetime," +
                "started_datetime,completed_datetime,description,pause_history_str,state,substate," +
                "signature_base64,pre_signature_base64,started_lat,started_lng,completed_lat," +
                "completed_lng,quote_state,quote_reject_reason,jobref_uuid,send_quote,auto_invoice,toSend" +
                " FROM JobTemp";
        db.execSQL(query);

        db.execSQL("DROP TABLE JobTemp;");
    }

    /**
     * Adds lat and lng to Location without first checking for them. If either already exists, its
     * ALTER throws, endTransaction rolls back both adds and the exception reaches the caller.
     * Existing rows get null in both columns.
     */
    public static void addLocationLatLngColumns(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            String query = "ALTER TABLE Location ADD COLUMN lat DECIMAL;";
            db.execSQL(query);
            query = "ALTER TABLE Location ADD COLUMN lng DECIMAL;";
            db.execSQL(query);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the type column from Location through SqlUtils.dropColumn, handing it three
     * callbacks. One drops the location_uuid_idx and location_idx indexes, one creates Location
     * from the current schema, and one recreates its indexes. Afterwards use_lat_lng is added to
     * the resulting table.
     */
    public static void updateLocationTable(final IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        SqlUtils.dropColumn(db, "Location", "type", new SqlUtils.SQLStatementExecutor() {
            @Override
            public void execute(SQLiteDatabase db) {
                // IF EXISTS lets these drops succeed when an index was never created or is already
                // gone.
                db.execSQL("DROP INDEX IF EXISTS location_uuid_idx;");
                db.execSQL("DROP INDEX IF EXISTS location_idx;");
            }
        }, new SqlUtils.SQLStatementExecutor() {
            @Override
            public void execute(SQLiteDatabase db) {
                ixsaTraDatabase.createLocationTable(db);
            }
        }, new SqlUtils.SQLStatementExecutor() {
            @Override
            public void execute(SQLiteDatabase db) {
                ixsaTraDatabase.createLocationIndexes(db);
            }
        });
        SqlUtils.addColumnIfMissing(db, "Location", "use_lat_lng", "BOOLEAN");
    }

    /**
     * Rebuilds Activity inside its own transaction and copies a wider column set, keeping each
     * _id. The old table must already hold assignee_ref, action_log, chargeable_hours and
     * paused_datetime, which addActivityWorkColumns adds; the signature terms and signee columns
     * from addSignatureTermsColumns; and asset_ref. Otherwise the insert throws, the transaction
     * rolls back the rename too, and the exception reaches the caller.
     */
    public static void rebuildActivityTableWithAssignee(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE Activity RENAME TO JobTemp;");
            ixsaTraDatabase.createActivityTable(db, IxsaTraDatabase.WithRemovedJobToSend.FALSE);

            // pause_history_str and the started and completed lat/lng columns, which
            // rebuildActivityTable still copied, are not listed here, so their old values are lost
            // when JobTemp is dropped.
            String query = "INSERT INTO Activity(_id,uuid,owner,assignee_ref,asset_ref,contact_ref,location_ref,job_id,scheduled_datetime," +
                    "started_datetime,paused_datetime,completed_datetime,description,action_log," +
                    "chargeable_hours,state,substate,signature_base64,signature_acceptance_text," +
                    "signature_terms_accepted,signature_terms_shown,signee_name," +
                    "pre_signature_base64,pre_signature_acceptance_text," +
                    "pre_signature_terms_accepted,pre_signature_terms_shown,pre_signee_name," +
                    "quote_state,quote_reject_reason,jobref_uuid,send_quote,auto_invoice,toSend)" +
                    " SELECT _id,uuid,owner,assignee_ref,asset_ref,contact_ref,location_ref,job_id,scheduled_datetime," +
                    "started_datetime,paused_datetime,completed_datetime,description,action_log," +
                    "chargeable_hours,state,substate,signature_base64,signature_acceptance_text," +
                    "signature_terms_accepted,signature_terms_shown,signee_name," +
                    "pre_signature_base64,pre_signature_acceptance_text," +
                    "pre_signature_terms_accepted,pre_signature_terms_shown,pre_signee_name," +
                    "quote_state,quote_reject_reason,jobref_uuid,send_quote,auto_invoice,toSend" +
                    " FROM JobTemp";
            db.execSQL(query);

            db.execSQL("DROP TABLE JobTemp;");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates the Asset indexes and then runs addActivityWorkColumns. Neither part opens a
     * transaction, so a failure part way leaves the earlier statements applied unless the caller
     * holds one.
     */
    public static void upgradeActivityWithSignatureUrl(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        ixsaTraDatabase.createAssetIndexes(db);
        addActivityWorkColumns(ixsaTraDatabase, db);

    }

    /**
     * Adds four Activity columns with no existence check, so a column already present makes its
     * ALTER throw and stops the method there. It then creates the User table and its indexes.
     * Existing Activity rows get null in each new column.
     */
    public static void addActivityWorkColumns(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        String query = "ALTER TABLE Activity ADD COLUMN assignee_ref TEXT;";
        db.execSQL(query);

        query = "ALTER TABLE Activity ADD COLUMN action_log TEXT;";
        db.execSQL(query);

        query = "ALTER TABLE Activity ADD COLUMN chargeable_hours TEXT;";
        db.execSQL(query);

        query = "ALTER TABLE Activity ADD COLUMN paused_datetime TIMESTAMP;";
        db.execSQL(query);

        ixsaTraDatabase.createUserTable(db);
        ixsaTraDatabase.createUserIndexes(db);
    }

    /**
     * For every Activity row, takes the value stored in signature_base64 and pre_signature_base64
     * as a file path, passes it to ImageUtils.fileToBase64, and writes the result back to the same
     * column, matched by uuid. A null column skips the call and writes null back. The Signatures
     * directory under FAConstants.ixsaTraDir is removed only after every row has been handled.
     */
    public static void convertSignaturesToUrls(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        Cursor cursor = db.query("Activity",
                new String[]{"uuid", "signature_base64",
                        "pre_signature_base64",},
                null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // An empty table fails moveToFirst, so no row is touched, but the directory below
                // is still deleted.
                for (int i = 0, n = cursor.getCount(); i < n; i++) {
                    String signatureFilePath =
                            CursorUtils.getString(cursor, "signature_base64");
                    String signatureUrl = null;
                    if (signatureFilePath != null) {
                        signatureUrl = ImageUtils.fileToBase64(signatureFilePath);
                    }

                    String preSignatureFile =
                            CursorUtils.getString(cursor, "pre_signature_base64");
                    String preSignatureUrl = null;
                    if (preSignatureFile != null) {
                        preSignatureUrl = ImageUtils.fileToBase64(preSignatureFile);
                    }

                    ContentValues values = new ContentValues();
                    values.put("signature_base64", signatureUrl);
                    values.put("pre_signature_base64", preSignatureUrl);
                    // The update is keyed by uuid, so rows that share a uuid all end up with the
                    // values computed for whichever of them the cursor reaches last.
                    db.update("Activity", values,
                            "uuid=?",
                            new String[]{CursorUtils.getString(cursor, "uuid")});

                    cursor.moveToNext();
                }
            }

            File signatureDirectory = new File(FAConstants.ixsaTraDir, "Signatures");
            if (signatureDirectory.exists()) {
                FileUtils.deleteRecursively(signatureDirectory);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds eight Activity columns for the signature and pre-signature terms, each unguarded, so a
     * rerun fails on the first column that already exists. The BOOLEAN columns declare DEFAULT 0,
     * which SQLite applies to existing rows; the TEXT columns start as null.
     */
    public static void addSignatureTermsColumns(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        String query = "ALTER TABLE Activity ADD COLUMN signature_terms_accepted BOOLEAN DEFAULT 0;";
        db.execSQL(query);
        query = "ALTER TABLE Activity ADD COLUMN pre_signature_terms_accepted BOOLEAN DEFAULT 0;";
        db.execSQL(query);

        query = "ALTER TABLE Activity ADD COLUMN signee_name TEXT;";
        db.execSQL(query);
        query = "ALTER TABLE Activity ADD COLUMN pre_signee_name TEXT;";
        db.execSQL(query);

        query = "ALTER TABLE Activity ADD COLUMN signature_acceptance_text TEXT;";
        db.execSQL(query);
        query = "ALTER TABLE Activity ADD COLUMN pre_signature_acceptance_text TEXT;";
        db.execSQL(query);

        query = "ALTER TABLE Activity ADD COLUMN signature_terms_shown BOOLEAN DEFAULT 0;";
        db.execSQL(query);
        query = "ALTER TABLE Activity ADD COLUMN pre_signature_terms_shown BOOLEAN DEFAULT 0;";
        db.execSQL(query);
    }

    /**
     * Divides the four Activity datetime columns by 1000 with integer division, then fills
     * recent_datetime from each row's action_log. Each pass has its own cursor and its own catch.
     * An exception is recorded and stops that pass for later rows, rows already updated keep their
     * new values, and the second pass still runs. The division has no guard, so each run divides
     * the stored times again.
     */
    public static void addRecentDatetimeColumn(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        SqlUtils.addColumnIfMissing(db, "Activity", "recent_datetime", "TIMESTAMP");

        Cursor cursor = db.query("Activity",
                new String[]{"uuid",
                        "scheduled_datetime",
                        "started_datetime",
                        "paused_datetime",
                        "completed_datetime"},
                null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String uuid = CursorUtils.getString(cursor, "uuid");

                        // getLongOrDefault is given 0L, so an absent value takes that default and
                        // is written back as 0, not null.
                        long scheduledDatetime = CursorUtils.getLongOrDefault(cursor,
                                "scheduled_datetime", 0L);
                        long startedDatetime = CursorUtils.getLongOrDefault(cursor,
                                "started_datetime", 0L);
                        long pausedDatetime = CursorUtils.getLongOrDefault(cursor,
                                "paused_datetime", 0L);
                        long completedDatetime = CursorUtils.getLongOrDefault(cursor,
                                "completed_datetime", 0L);

                        ContentValues values = new ContentValues();
                        // Integer division truncates: 1234567 becomes 1234, and any value below
                        // 1000 becomes 0.
                        values.put("scheduled_datetime", scheduledDatetime / 1000);
                        values.put("started_datetime", startedDatetime / 1000);
                        values.put("paused_datetime", pausedDatetime / 1000);
                        values.put("completed_datetime", completedDatetime / 1000);
                        db.update("Activity", values,
                                "uuid=?",
                                new String[]{uuid});

                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                CrashReporting.recordException(e);
            } finally {
                cursor.close();
            }
        }

        cursor = db.query("Activity",
                new String[]{"uuid", "action_log"},
                null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String uuid = CursorUtils.getString(cursor, "uuid");
                        // When action_log yields nothing, the null default is passed straight to
                        // ActionLogProcessor.
                        JSONObject actionLog =
                                CursorUtils.getJsonObjectOrDefault(cursor, "action_log", null);

                        ActionLogProcessor actionLogProcessor = new ActionLogProcessor(actionLog);
                        ActionLogProcessor.ActionLogResult actionLogResult = actionLogProcessor.process();

                        ContentValues values = new ContentValues();
                        // Only a positive recentDatetime is stored. A result of 0 or less clears
                        // the column to null, so this step never writes 0 into recent_datetime.
                        if (actionLogResult.recentDatetime > 0) {
                            values.put("recent_datetime", actionLogResult.recentDatetime);
                        } else {
                            values.putNull("recent_datetime");
                        }
                        db.update("Activity", values,
                                "uuid=?",
                                new String[]{uuid});

                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                CrashReporting.recordException(e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Removes CustomFields. migrateCustomFields reads that table, so it has to run before this.
     */
    public static void dropCustomFieldsTable(SQLiteDatabase db) {
        SqlUtils.dropTable(db, "CustomFields");
    }

    /**
     * Drops twenty search triggers and then seven search tables in one transaction. Any failing
     * DROP rolls back all of them, and the exception reaches the caller.
     */
    public static void dropSearchTriggersAndTables(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        // The names are split on single spaces, so each concatenated piece must end with a space.
        // Without the space after asset_search_update, it and contact_search_insert would fuse
        // into one name, IF EXISTS would skip it, and neither trigger would be dropped.
        String[] triggers = ("asset_search_insert asset_search_update " +
                "contact_search_insert contact_search_delete contact_search_update " +
                "customer_search_insert customer_search_delete customer_search_update " +
                "location_search_insert location_search_delete location_search_update " +
                "product_search_insert product_search_delete product_search_update " +
                "task_search_insert task_search_delete task_search_update " +
                "user_search_insert user_search_delete user_search_update").split(" ");
        String[] tables = ("AssetSearch " +
                "ContactSearch " +
                "CustomerSearch " +
                "LocationSearch " +
                "ProductSearch " +
                "TaskSearch " +
                "UserSearch").split(" ");

        db.beginTransaction();
        try {
            for (int i = 0; i < triggers.length; i++) {
                // IF EXISTS keeps the step from failing when dropContactSearchUpdateTrigger or an
                // earlier run already removed an item.
                String query = "DROP TRIGGER IF EXISTS %s;";
                db.execSQL(String.format(query, triggers[i]));
            }

            for (int i = 0; i < tables.length; i++) {
                String query = "DROP TABLE IF EXISTS %s;";
                db.execSQL(String.format(query, tables[i]));
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes toSend from Activity through SqlUtils.dropColumn. The first callback drops the nine
     * named Activity indexes. The second creates Activity with WithRemovedJobToSend.TRUE, and the
     * third creates the indexes with WithJobRecentDateTimeIndex.TRUE.
     */
    public static void updateActivityToSendIndexes(final IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        SqlUtils.dropColumn(db, "Activity", "toSend", new SqlUtils.SQLStatementExecutor() {
            @Override
            public void execute(SQLiteDatabase db) {
                String[] indexes = { "job_uuid_idx",
                        "job_idx",
                        "job_asset_ref_idx",
                        "job_completed_datetime_idx",
                        "job_contact_ref_idx",
                        "job_location_ref_idx",
                        "job_paused_datetime_idx",
                        "job_recent_datetime_idx",
                        "job_scheduled_datetime_idx" };
                // Each drop uses IF EXISTS, so names absent from this database are skipped without
                // error.
                for (String index : Arrays.asList(indexes)) {
                    db.execSQL("DROP INDEX IF EXISTS " + index + ";");
                }
            }
        }, new SqlUtils.SQLStatementExecutor() {
            @Override
            public void execute(SQLiteDatabase db) {
                ixsaTraDatabase.createActivityTable(db, IxsaTraDatabase.WithRemovedJobToSend.TRUE);
            }
        }, new SqlUtils.SQLStatementExecutor() {
            @Override
            public void execute(SQLiteDatabase db) {
                ixsaTraDatabase.createActivityIndexes(db, IxsaTraDatabase.WithJobRecentDateTimeIndex.TRUE);
            }
        });
    }

    /**
     * Removes _id from SyncMap via dropColumn. It supplies only the syncmap_idx drop and the table
     * creation, and passes null where the other dropColumn calls pass an index callback.
     */
    public static void updateSyncMapIndex(final IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        SqlUtils.dropColumn(db, "SyncMap", "_id", new SqlUtils.SQLStatementExecutor() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.execSQL("DROP INDEX IF EXISTS syncmap_idx;");
            }
        }, new SqlUtils.SQLStatementExecutor() {
            @Override
            public void execute(SQLiteDatabase db) {
                ixsaTraDatabase.createSyncMapTable(db);
            }
        }, null);
    }

    /**
     * Adds asset_ref to Accomplished when columnExists reports it absent. The catch takes any
     * Throwable and records it. setTransactionSuccessful is then skipped, so the change rolls
     * back, and the caller gets no exception. Existing rows get null.
     */
    public static void addAccomplishedAssetRef(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Accomplished", "asset_ref")) {
                String query = "ALTER TABLE Accomplished ADD COLUMN asset_ref TEXT;";
                db.execSQL(query);
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same guarded add and recorded-but-swallowed failure as addAccomplishedAssetRef, applied to
     * assignee_ref.
     */
    public static void addAccomplishedAssigneeRef(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Accomplished", "assignee_ref")) {
                String query = "ALTER TABLE Accomplished ADD COLUMN assignee_ref TEXT;";
                db.execSQL(query);
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates TimeEntry only when sqlite_master lists no table of that name, so the step does
     * nothing on a database that already has it. Failures are recorded and rolled back without
     * reaching the caller. The cursor is closed after endTransaction in the finally block.
     */
    public static void createTimeEntryTable(SQLiteDatabase db) {
        Log.d("Migrations", "Migrations.addCiCoTable()");
        db.beginTransaction();

        Cursor cursor = null;
        try {
            // sqlite_master also lists indexes and triggers under the tbl_name of their table, so
            // DISTINCT keeps the result at one row per table name. Any row at all means the table
            // exists.
            String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                    + "TimeEntry" + "'";
            cursor = db.rawQuery(query, null);
            if (cursor == null || cursor.getCount() == 0) {
                // The schema is written out here rather than taken from IxsaTraDatabase. uuid and
                // action are NOT NULL, so later inserts without them fail.
                query = "CREATE TABLE "
                        + "TimeEntry"
                        + "("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "uuid TEXT NOT NULL,"
                        + "owner TEXT,"
                        + "fa_notes TEXT,"
                        + "action TEXT NOT NULL,"
                        + "timestamp TIMESTAMP"
                        + ");";
                db.execSQL(query);
                Log.d("Migrations", "addCiCoTable CREATE TABLE done");
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds custom_fields to Accomplished when missing. With no DEFAULT, existing rows hold null,
     * unlike the Contact, Customer, Product, Location and Task adds below, which declare DEFAULT
     * "[]".
     */
    public static void addAccomplishedCustomFields(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Accomplished", "custom_fields")) {
                String query = "ALTER TABLE Accomplished ADD COLUMN custom_fields TEXT;";
                db.execSQL(query);
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Bind gets custom_fields the same way, with no default, so existing rows hold null.
     */
    public static void addBindCustomFields(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Bind", "custom_fields")) {
                String query = "ALTER TABLE Bind ADD COLUMN custom_fields TEXT;";
                db.execSQL(query);
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Existing Contact rows take the declared default "[]" instead of null. A failure is recorded
     * and rolled back without reaching the caller.
     */
    public static void addContactCustomFields(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Contact", "custom_fields")) {
                String query = "ALTER TABLE Contact ADD COLUMN custom_fields TEXT DEFAULT \"[]\";";
                db.execSQL(query);
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same guarded add as for Contact, applied to Customer.
     */
    public static void addCustomerCustomFields(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Customer", "custom_fields")) {
                String query = "ALTER TABLE Customer ADD COLUMN custom_fields TEXT DEFAULT \"[]\";";
                db.execSQL(query);
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same guarded add as for Contact, applied to Product.
     */
    public static void addProductCustomFields(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Product", "custom_fields")) {
                String query = "ALTER TABLE Product ADD COLUMN custom_fields TEXT DEFAULT \"[]\";";
                db.execSQL(query);
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same guarded add as for Contact, applied to Location.
     */
    public static void addLocationCustomFields(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Location", "custom_fields")) {
                String query = "ALTER TABLE Location ADD COLUMN custom_fields TEXT DEFAULT \"[]\";";
                db.execSQL(query);
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same guarded add as for Contact, applied to Task.
     */
    public static void addTaskCustomFields(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Task", "custom_fields")) {
                String query = "ALTER TABLE Task ADD COLUMN custom_fields TEXT DEFAULT \"[]\";";
                db.execSQL(query);
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds a fields TEXT column to SyncMap if missing. It then writes the JSON array
     * ["attachments"] into SyncMap entries whose record_ref matches an entry with table_name
     * Accomplished and status created or modified. The column add and the updates share one
     * transaction, so a failure in the loop also undoes the add. The Throwable is recorded and not
     * rethrown.
     */
    public static void addSyncMapFieldsColumn(SQLiteDatabase db) {
        Log.d("Migrations", "Migrations.addFieldsRowToSyncMap()");
        db.beginTransaction();
        Cursor cursor = null;
        try {
            if (!SqlUtils.columnExists(db, "SyncMap",
                    "fields")) {
                String query = "ALTER TABLE " + "SyncMap"
                        + " ADD COLUMN " + "fields" + " TEXT";
                db.execSQL(query);
            }

            cursor = db.rawQuery(String.format("select * from %s", "SyncMap"), null);
            int tableNameIndex = cursor.getColumnIndex("table_name");
            int statusIndex = cursor.getColumnIndex("status");
            int recordRefIndex = cursor.getColumnIndex("record_ref");
            // One array is built and reused for every row; its toString() is the text
            // ["attachments"].
            JSONArray fields = new JSONArray();
            fields.put("attachments");
            // A fresh rawQuery cursor sits before the first row, so moveToNext visits every row,
            // and an empty SyncMap skips the loop.
            while (cursor.moveToNext()) {
                String tableName = cursor.getString(tableNameIndex);
                // equals is called on the stored value, so a null table_name or status throws. The
                // catch records it and the whole step rolls back.
                if (tableName.equals("Accomplished")) {
                    String status = cursor.getString(statusIndex);
                    if (status.equals("created") || status.equals("modified")) {
                        ContentValues values = new ContentValues();
                        values.put("fields", fields.toString());
                        // The update matches on record_ref only, so every SyncMap row with that
                        // record_ref gets the fields value, whatever its table_name or status.
                        String whereClause = "record_ref=?";
                        String[] whereArgs = {cursor.getString(recordRefIndex)};
                        db.update("SyncMap", values, whereClause, whereArgs);
                    }

                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds signature_url and pre_signature_url to Activity, each checked separately, so a database
     * holding only one of them still gets the other. Existing rows hold null.
     */
    public static void addActivitySignatureUrls(SQLiteDatabase db) {
        Log.d("Migrations", "Migrations.addJobSignatureUrl()");
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Activity",
                    "signature_url")) {
                String query = "ALTER TABLE " + "Activity"
                        + " ADD COLUMN " + "signature_url" + " TEXT";
                db.execSQL(query);
            }
            if (!SqlUtils.columnExists(db, "Activity",
                    "pre_signature_url")) {
                String query = "ALTER TABLE " + "Activity"
                        + " ADD COLUMN " + "pre_signature_url" + " TEXT";
                db.execSQL(query);
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Guarded add of owner to Accomplished. Existing rows hold null, and a failure is recorded and
     * rolled back without reaching the caller.
     */
    public static void addAccomplishedOwner(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Accomplished",
                    "owner")) {
                String query = "ALTER TABLE " + "Accomplished"
                        + " ADD COLUMN " + "owner" + " TEXT";
                db.execSQL(query);
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Guarded add of scheduled_slots to Activity, following the same pattern. Existing rows hold
     * null.
     */
    public static void addActivityScheduledSlots(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "Activity",
                    "scheduled_slots")) {
                String query = "ALTER TABLE " + "Activity" + " " +
                        "ADD COLUMN " + "scheduled_slots" + " TEXT;";
                db.execSQL(query);
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds the job and quote crew-state flags to User, each checked separately. DEFAULT 0 gives
     * existing users 0 for both.
     */
    public static void addUserCrewStateControl(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "User",
                    "job_enable_crew_state_control")) {
                String query = "ALTER TABLE " + "User" + " " +
                        "ADD COLUMN " + "job_enable_crew_state_control" + " BOOLEAN DEFAULT 0;";
                db.execSQL(query);
            }
            if (!SqlUtils.columnExists(db, "User",
                    "quote_enable_crew_state_control")) {
                String query = "ALTER TABLE " + "User" + " " +
                        "ADD COLUMN " + "quote_enable_crew_state_control" + " BOOLEAN DEFAULT 0;";
                db.execSQL(query);
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates SyncMessage only when sqlite_master lists no table of that name, as in
     * createTimeEntryTable. A failure inside the try is recorded and rolled back without reaching
     * the caller.
     */
    public static void createSyncMessageTable(SQLiteDatabase db) {
        db.beginTransaction();
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                + "SyncMessage" + "'";
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor == null || cursor.getCount() == 0) {
                query = "CREATE TABLE "
                        + "SyncMessage"
                        + "("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "uuid" + " TEXT,"
                        + "sync_message_text" + " TEXT NOT NULL,"
                        + "sync_message_datetime" + " TIMESTAMP"
                        + ");";
                db.execSQL(query);
                Log.d("Migrations", "addSyncMessageTable CREATE TABLE done");
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds the job and quote task-control flags to User, each checked separately. DEFAULT 0 gives
     * existing users 0 for both.
     */
    public static void addUserTaskControl(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!SqlUtils.columnExists(db, "User",
                    "job_enable_task_control")) {
                String query = "ALTER TABLE " + "User" + " " +
                        "ADD COLUMN " + "job_enable_task_control" + " BOOLEAN DEFAULT 0;";
                db.execSQL(query);
            }
            if (!SqlUtils.columnExists(db, "User",
                    "quote_enable_task_control")) {
                String query = "ALTER TABLE " + "User" + " " +
                        "ADD COLUMN " + "quote_enable_task_control" + " BOOLEAN DEFAULT 0;";
                db.execSQL(query);
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CrashReporting.recordException(t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates the pending tables and then their indexes in one transaction. A failure rolls back
     * both and propagates to the caller.
     */
    public static void applyPendingSchemaChanges(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            ixsaTraDatabase.createPendingTables(db);
            ixsaTraDatabase.createPendingIndexes(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates UnavailableTimeRow and its indexes only when sqlite_master has no table of that
     * name. The indexes are made only together with a new table, so an existing table without them
     * is left as it is. There is no catch here, unlike createTimeEntryTable: after rollback, the
     * exception reaches the caller.
     */
    public static void addUnavailableTimeRowTable(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        Log.d("Migrations", "Migrations.addUnavailableTimeRowTable()");

        db.beginTransaction();

        Cursor cursor = null;
        try {
            String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                    + "UnavailableTimeRow" + "'";
            cursor = db.rawQuery(query, null);
            if (cursor == null || cursor.getCount() == 0) {
                ixsaTraDatabase.createUnavailableTimeRowTable(db);
                ixsaTraDatabase.createUnavailableTimeRowIndexes(db);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same existence check and create-with-indexes step as addUnavailableTimeRowTable, applied to
     * UnavailableTime.
     */
    public static void addUnavailableTimeTable(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        Log.d("Migrations", "Migrations.addUnavailableTimeTable()");

        db.beginTransaction();

        Cursor cursor = null;
        try {
            String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                    + "UnavailableTime" + "'";
            cursor = db.rawQuery(query, null);
            if (cursor == null || cursor.getCount() == 0) {
                ixsaTraDatabase.createUnavailableTimeTable(db);
                ixsaTraDatabase.createUnavailableTimeIndexes(db);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same existence check and create-with-indexes step as addUnavailableTimeRowTable, applied to
     * UnavailableTimeType.
     */
    public static void addUnavailableTimeTypeTable(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        Log.d("Migrations", "Migrations.addUnavailableTimeTypeTable()");

        db.beginTransaction();

        Cursor cursor = null;
        try {
            String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                    + "UnavailableTimeType" + "'";
            cursor = db.rawQuery(query, null);
            if (cursor == null || cursor.getCount() == 0) {
                ixsaTraDatabase.createUnavailableTimeTypeTable(db);
                ixsaTraDatabase.createUnavailableTimeTypeIndexes(db);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unguarded add, so a rerun throws. DEFAULT 0 gives every existing product archived = 0.
     */
    public static void addProductArchivedColumn(SQLiteDatabase db) {
        String query = "ALTER TABLE Product ADD COLUMN archived BOOLEAN DEFAULT 0;";
        db.execSQL(query);
    }

    /**
     * Drops the archived column from Asset via dropColumn. The callbacks drop three Asset indexes,
     * create Asset from the current schema and recreate its indexes.
     */
    public static void updateAssetArchivedIndexes(final IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        SqlUtils.dropColumn(db, "Asset", "archived", new SqlUtils.SQLStatementExecutor() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.execSQL("DROP INDEX IF EXISTS asset_idx;");
                db.execSQL("DROP INDEX IF EXISTS asset_contact_ref_idx;");
                db.execSQL("DROP INDEX IF EXISTS asset_location_ref_idx;");
            }
        }, new SqlUtils.SQLStatementExecutor() {
            @Override
            public void execute(SQLiteDatabase db) {
                ixsaTraDatabase.createAssetTable(db);
            }
        }, new SqlUtils.SQLStatementExecutor() {
            @Override
            public void execute(SQLiteDatabase db) {
                ixsaTraDatabase.createAssetIndexes(db);
            }
        });
    }

    /**
     * Unguarded add, so a rerun throws. Existing assets get null attachments.
     */
    public static void addAssetAttachmentsColumn(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        String query = "ALTER TABLE Asset ADD COLUMN attachments TEXT;";
        db.execSQL(query);
    }

    /**
     * Rebuilds Bind without task_ref, keeping each _id. It copies unit_price, which the old Bind
     * has only after rebuildTablesWithUnitPrice, so this step must come later. Any other column of
     * the old Bind, task_ref included, is not carried over. A failure rolls back the rename as
     * well and reaches the caller.
     */
    public static void rebuildBindWithoutTaskRef(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE Bind RENAME TO BindTemp;");
            ixsaTraDatabase.createBindTable(db, IxsaTraDatabase.WithRemovedBindTaskRef.TRUE);

            String query = "INSERT INTO Bind(_id,uuid,product_ref,accomplished_ref,quantity,unit_price) ";
            query += "SELECT _id,uuid,product_ref,accomplished_ref,quantity,unit_price FROM BindTemp";
            db.execSQL(query);

            db.execSQL("DROP TABLE BindTemp;");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops only contact_search_update. IF EXISTS makes this a no-op where
     * dropSearchTriggersAndTables or an earlier run already removed it. A failure rolls back and
     * propagates.
     */
    public static void dropContactSearchUpdateTrigger(IxsaTraDatabase ixsaTraDatabase, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            String query = "DROP TRIGGER IF EXISTS contact_search_update;";
            db.execSQL(query);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
