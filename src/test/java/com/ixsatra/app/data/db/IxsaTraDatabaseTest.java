/*
 * A database file is built by hand to look like an old install, with SyncMap and Product tables,
 * one SyncMap row each for Accomplished and Customer, and one product. Its version is stamped as
 * 29, and the file is then reopened through IxsaTraDatabase so that the helper upgrades it. The
 * test checks that the file reaches version 31, that SyncMap rows gain a fields value set only for
 * the Accomplished row, and that Product gains an archived column which existing rows read as 0.
 */
package com.ixsatra.app.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatra.app.utils.SqlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A database file of an older version is brought to version 31 through onUpgrade and Migrations.
 */
@RunWith(RobolectricTestRunner.class)
public class IxsaTraDatabaseTest {

    @Test
    public void version29FileGetsJournalFieldsAndArchivedItems() {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 opens a private file in the app's database directory, the same file that
        // IxsaTraDatabase opens by name below.
        SQLiteDatabase old = app.openOrCreateDatabase("v29.db", 0, null);
        old.execSQL("CREATE TABLE SyncMap(table_name TEXT NOT NULL, record_ref TEXT NOT NULL, status TEXT NOT NULL,"
                + " PRIMARY KEY (table_name, record_ref))");
        old.execSQL("CREATE TABLE Product(_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, name TEXT NOT NULL)");
        old.execSQL("INSERT INTO SyncMap VALUES ('Accomplished', 'acc-1', 'modified')");
        old.execSQL("INSERT INTO SyncMap VALUES ('Customer', 'cust-1', 'modified')");
        old.execSQL("INSERT INTO Product (uuid, name) VALUES ('prod-1', 'Filter')");
        // The stamped version is what makes the helper treat the file as old and upgrade it
        // instead of running a fresh create.
        old.setVersion(29);
        old.close();

        // The upgrade runs lazily, on this first getWritableDatabase call.
        SQLiteDatabase db = new IxsaTraDatabase(app, "v29.db").getWritableDatabase();

        assertEquals(31, db.getVersion());
        // "acc-1" sorts before "cust-1", so the first row is the Accomplished entry and the second
        // is the Customer entry.
        Cursor journal = db.rawQuery("SELECT record_ref, fields FROM SyncMap ORDER BY record_ref", null);
        journal.moveToFirst();
        assertEquals("[\"attachments\"]", journal.getString(1));
        journal.moveToNext();
        assertTrue(journal.isNull(1));
        journal.close();
        assertTrue(SqlUtils.columnExists(db, "Product", "archived"));
        Cursor product = db.rawQuery("SELECT archived FROM Product WHERE uuid='prod-1'", null);
        product.moveToFirst();
        assertEquals(0, product.getInt(0));
        product.close();
        db.close();
    }
}
