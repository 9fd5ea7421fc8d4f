package com.ixsatra.app.utils;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SqlUtils {


    public interface SQLStatementExecutor {
        void execute(SQLiteDatabase db);
    }

    /**
     * Adds a column to a table if it does not exist already.
     * @return true if a column was added.
     */
    public static boolean addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
        // The return value is true only when the column was absent before the ALTER ran.
        boolean columnMissing = !columnExists(db, table, column);
        if (columnMissing) {
            db.beginTransaction();
            try {
                // table, column and type are inserted verbatim, so they must be a valid table
                // name, column name and column type.
                String addColumnQuery = String.format("ALTER TABLE %s ADD COLUMN %s %s;", table, column, type);
                db.execSQL(addColumnQuery);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return columnMissing;
    }

    /**
     * Creates an index if it does not exist already.
     */
    public static void createIndex(SQLiteDatabase db, String table, String indexName, String ...columns) {
        String createIndexQuery = SqlUtils.buildCreateIndexSql(table, indexName, columns);
        db.execSQL(createIndexQuery);
    }

    /**
     * @return true if column exists.
     */
    public static boolean columnExists(SQLiteDatabase db, String table, String column) {
        Cursor cursor = null;
        try {
            // Query 1 row
            cursor = db.query(table, new String[]{column}, null, null, null, null, null, "1");
            // getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            if (cursor != null) {
                cursor.moveToFirst();
                return cursor.getColumnIndex(column) != -1;
            }
        } catch (SQLException e) {
            // A missing column surfaces as this SQLException. That is the expected absent case and
            // is not reported. Other failures are reported, and the method also returns false for
            // them.
            if (!e.getMessage().startsWith("no such column")) {
                CrashReporting.recordException(e);
            }
        } catch (Exception e) {
            CrashReporting.recordException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Drops a column from a table.
     * As a workaround of missing remove column from SQL, what we do is:
     * 1. Rename the table to its name followed by "Temp"
     * 2. Run afterRename, which is expected to create the new table
     * 3. Copy all data from the temp table to the new table (except the column we are removing)
     * 4. Remove the temp table
     * @return false if the column could not be removed, true otherwise.
     *
     */
    public static boolean dropColumn(final SQLiteDatabase db, String table, String column,
                                     SQLStatementExecutor beforeRename,
                                     SQLStatementExecutor afterRename,
                                     SQLStatementExecutor afterDrop) {
        // An absent column counts as success: nothing runs and true is returned.
        boolean columnPresent = columnExists(db, table, column);
        if (columnPresent) {
            // One transaction covers rename, rebuild, copy, drop and the callbacks. If any of them
            // throws, the table goes back to its original name and data.
            db.beginTransaction();
            try {
                // Names are read before the rename. The copy uses this list minus the dropped
                // column, so the new table needs every remaining column under the same name.
                List<String> newColumns = getColumnNames(db, table);
                boolean removed = newColumns.remove(column);
                if (removed) {
                    if (beforeRename != null) {
                        beforeRename.execute(db);
                    }
                    // As a workaround of missing remove column from SQL
                    // 1. Rename our table
                    String tempTableName = table + "Temp";
                    String renameQuery = "ALTER TABLE " + table + " RENAME TO " + tempTableName + ";";
                    db.execSQL(renameQuery);
                    // afterRename must create a new table named table, because the copy below
                    // inserts into it.
                    if (afterRename != null) {
                        afterRename.execute(db);
                    }
                    // 2. copy all columns from our temp table to our new table
                    String copySql = SqlUtils.buildInsertSelectSql(table, tempTableName, newColumns);
                    db.execSQL(copySql);
                    // 3. remove the temp table
                    String dropTableQuery = "DROP TABLE " + tempTableName + ";";
                    db.execSQL(dropTableQuery);
                    if (afterDrop != null) {
                        afterDrop.execute(db);
                    }
                    db.setTransactionSuccessful();
                } else {

                    Log.e("SqlUtils", "can't remove column that does not exists: " + column);
                    // Leaving without setTransactionSuccessful makes endTransaction roll back.
                    return false;
                }
            } finally {
                db.endTransaction();
            }
        }
        return true;
    }

    public static void dropIndex(SQLiteDatabase db, String index) {
        String dropIndexQuery = "DROP INDEX IF EXISTS " + index + ";";
        db.execSQL(dropIndexQuery);
    }

    public static void dropTable(SQLiteDatabase db, String table) {
        db.beginTransaction();
        try {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s;", table));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Example: ("job", "idx_a", "a", "b") gives "CREATE INDEX IF NOT EXISTS idx_a ON job(a,b);".
     */
    public static String buildCreateIndexSql(String table, String name, String... columns) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("(");
        for (int i = 0; i < columns.length; i++) {
            if (i == columns.length - 1) {
                stringBuilder.append(columns[i]);
            } else {
                stringBuilder.append(columns[i] + ",");
            }
        }
        return "CREATE INDEX IF NOT EXISTS " + name + " ON " + table + stringBuilder.append(");");
    }


    /**
     * Builds the following query:
     * Input: table = TABLE, columns = ID, NAME, AGE
     * Output: INSERT INTO TABLE(ID,NAME,AGE) VALUES (?,?,?)
     */
    public static String buildInsertSql(String table, List<String> columns) {
        StringBuilder sql = new StringBuilder(128);
        StringBuilder values = new StringBuilder(128);
        sql.append("INSERT INTO ");
        sql.append(table);
        sql.append('(');

        values.append(" VALUES (");
        int size = 0;
        for (String orderedColumn : columns) {
            sql.append(size > 0 ? "," : "");
            sql.append(orderedColumn);
            // There is one placeholder per column, so bind values in the same order as columns.
            values.append(size > 0 ? ",?" : "?");
            size++;
        }
        sql.append(')');

        values.append(')');

        sql.append(values);
        return sql.toString();
    }

    /**
     * Builds the following query:
     * Input: table = TABLE, fromTable = TABLE_TMP, columns = ID, NAME, AGE
     * Output: INSERT INTO TABLE(ID,NAME,AGE) SELECT ID,NAME,AGE FROM TABLE_TMP
     */
    public static String buildInsertSelectSql(String table, String fromTable, List<String> columns) {
        // columns must be non-empty, because the closing parenthesis is added only after the last
        // column. Copying is by name, so both tables need every listed column.
        StringBuilder sql1 = new StringBuilder(128);
        StringBuilder sql2 = new StringBuilder(128);
        sql1.append("INSERT INTO ");
        sql1.append(table);
        sql1.append("(");

        sql2.append(" SELECT ");
        int i = 1;
        for (String column : columns) {
            sql1.append(column);
            sql1.append(i == columns.size() ? ")" : ",");
            sql2.append(column);
            sql2.append(i == columns.size() ? "" : ",");
            i++;
        }
        sql2.append(" FROM ");
        sql2.append(fromTable);

        sql1.append(sql2);
        return sql1.toString();
    }

    /**
     * Builds the following query:
     * Input: table = TABLE, columns = ID, NAME, where = ID=?
     * Output: UPDATE TABLE SET ID=?,NAME=? WHERE ID=?
     */
    public static String buildUpdateSql(String table, List<String> columns, String where) {
        StringBuilder sql = new StringBuilder(128);
        sql.append("UPDATE ");
        sql.append(table);
        sql.append(" SET ");
        int size = 0;
        for (String column : columns) {
            sql.append(size > 0 ? "," : "");
            sql.append(column);
            sql.append("=?");
            size++;
        }
        // A null or empty where leaves out WHERE, so every row is updated.
        if (!TextUtils.isEmpty(where)) {
            sql.append(" WHERE ");
            sql.append(where);
        }
        return sql.toString();
    }


    public static List<String> getColumnNames(SQLiteDatabase db, String table) {
        List<String> list = new ArrayList<>();
        Cursor c = null;
        try {
            // Column 1 of table_info is the column name, and rows follow the table definition
            // order. An unknown table gives an empty list.
            c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                String name = c.getString(1);
                list.add(name);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Example: {"id", "name"} with prefix "j" gives {"j.id", "j.name"}.
     */
    public static String[] prefixColumns(String[] columns, String prefix) {
        String[] newProjection = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            newProjection[i] = prefix + '.' + columns[i];
        }
        return newProjection;
    }
}
