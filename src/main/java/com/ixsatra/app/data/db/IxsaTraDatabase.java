/*
 * Builds and migrates the app's local SQLite schema through SQLiteOpenHelper. Each createXTable
 * method issues one CREATE TABLE and each createXIndexes method builds that table's indexes
 * through SqlUtils. onCreate calls them for a fresh file, tables first and indexes after.
 * onUpgrade walks forward from the file's stored version by falling through a switch, mixing these
 * builders with Migrations steps and setting Settings flags along the way. The enum arguments
 * switch optional columns and indexes on or off, so one builder can serve both onCreate and
 * onUpgrade.
 */
package com.ixsatra.app.data.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.utils.Migrations;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.SqlUtils;

public class IxsaTraDatabase extends SQLiteOpenHelper {
    /**
     * Log tag holding the fully qualified class name, used by the debug line in onUpgrade.
     */
    private final static String TAG = IxsaTraDatabase.class.getName();

    /**
     * Opens the default file data.db, with the same schema and version as the two-argument
     * constructor.
     */
    public IxsaTraDatabase(Context context) {
        this(context, "data.db");
    }

    /**
     * Same schema and version under a file name the caller chooses.
     */
    public IxsaTraDatabase(Context context, String name) {
        // Schema version 31, with no cursor factory. SQLiteOpenHelper compares it with the file's
        // stored version: a new file gets onCreate, and a lower stored value gets onUpgrade. Case
        // n in onUpgrade lifts a file from n to n+1, so the last case, 30, brings a file to 31,
        // and raising this number needs a new case at the end.
        super(context, name, null, 31);
    }

    public interface Tables {
    }

    public interface Columns {
    }

    public interface Indexes {
    }

    /**
     * Other tables point at a customer by its uuid, not its _id: Location and Contact both declare
     * customer_ref as a foreign key to Customer(uuid). custom_fields defaults to the text [] when
     * an insert leaves it out.
     */
    public void createCustomerTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Customer("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "owner TEXT,"
                + "name TEXT NOT NULL,"
                + "email_address TEXT,"
                + "telno TEXT,"
                + "website TEXT,"
                + "notes TEXT,"
                + "taxable BOOLEAN,"
                + "on_hold BOOLEAN,"
                + "custom_fields TEXT DEFAULT \"[]\""
                + ");");
    }

    /**
     * Two separate single-column indexes, one on uuid and one on name.
     */
    public void createCustomerIndexes(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "Customer", "customer_uuid_idx", "uuid");
        SqlUtils.createIndex(db, "Customer", "customer_name_idx", "name");
    }

    /**
     * Product rows are referenced by uuid from Associate.product_ref and Bind.product_ref.
     * custom_fields defaults to the text [] like the other *_fields columns with a default.
     */
    public void createProductTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Product("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "owner TEXT,"
                + "name TEXT NOT NULL,"
                + "description TEXT,"
                + "part_number TEXT,"
                + "unit_price DECIMAL,"
                + "unit_cost DECIMAL,"
                + "tax_index_1 INTEGER,"
                + "tax_index_2 INTEGER,"
                + "taxable BOOLEAN,"
                + "custom_fields TEXT DEFAULT \"[]\","
                + "archived BOOLEAN"
                + ");");
    }

    /**
     * Four single-column indexes. description and part_number are indexed alongside name, so a
     * filter on any one of these three text fields can use an index.
     */
    public void createProductIndexes(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "Product", "product_uuid_idx", "uuid");
        SqlUtils.createIndex(db, "Product", "product_name_idx", "name");
        SqlUtils.createIndex(db, "Product", "items_description_idx", "description");
        SqlUtils.createIndex(db, "Product", "items_partnumber_idx", "part_number");
    }

    /**
     * Adds the toSend column only when withRemovedJobToSend is FALSE:
     * <p/>
     * onUpgrade - FALSE
     * onCreate - TRUE
     */
    public void createActivityTable(SQLiteDatabase db, WithRemovedJobToSend withRemovedJobToSend) {
        // The toSend column is spliced in together with its trailing comma, so either branch
        // leaves a well-formed column list. The foreign keys tie asset_ref, contact_ref and
        // location_ref to the uuid of Asset, Contact and Location.
        db.execSQL("CREATE TABLE Activity("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "owner TEXT,"
                + "assignee_ref TEXT,"
                + "asset_ref TEXT,"
                + "contact_ref TEXT,"
                + "location_ref TEXT,"
                + "job_id TEXT,"
                + "scheduled_datetime TIMESTAMP,"
                + "started_datetime TIMESTAMP,"
                + "paused_datetime TIMESTAMP,"
                + "completed_datetime TIMESTAMP,"
                + "recent_datetime TIMESTAMP,"
                + "description TEXT,"
                + "action_log TEXT,"
                + "chargeable_hours TEXT,"
                + "state INTEGER,"
                + "substate INTEGER,"
                + "signature_base64 TEXT,"
                + "signature_url TEXT,"
                + "signature_acceptance_text TEXT,"
                + "signature_terms_accepted BOOLEAN DEFAULT 0,"
                + "signature_terms_shown BOOLEAN DEFAULT 0,"
                + "signee_name TEXT,"
                + "pre_signature_base64 TEXT,"
                + "pre_signature_url TEXT,"
                + "pre_signature_acceptance_text TEXT,"
                + "pre_signature_terms_accepted BOOLEAN DEFAULT 0,"
                + "pre_signature_terms_shown BOOLEAN DEFAULT 0,"
                + "pre_signee_name TEXT,"
                + "quote_state INTEGER DEFAULT NULL,"
                + "quote_reject_reason TEXT,"
                + "jobref_uuid TEXT,"
                + (withRemovedJobToSend == WithRemovedJobToSend.FALSE ? "toSend BOOLEAN," : "")
                + "send_quote BOOLEAN,"
                + "auto_invoice BOOLEAN,"
                + "invoiced BOOLEAN,"
                + "custom_fields TEXT,"
                + "pause_history_str TEXT,"

                + "scheduled_slots TEXT,"

                /* relations */
                + "FOREIGN KEY(asset_ref)"
                + "REFERENCES Asset(uuid),"

                + "FOREIGN KEY(contact_ref) "
                + "REFERENCES Contact(uuid),"

                + "FOREIGN KEY(location_ref) "
                + "REFERENCES Location(uuid)"
                + ");");
    }

    /**
     * Builds a composite (substate, state) index, one index per reference column and one per
     * scheduled, started, completed and paused timestamp. onUpgrade passes FALSE here through case
     * 8. It then builds the recent_datetime index on its own in case 11, after
     * addRecentDatetimeColumn.
     */
    public void createActivityIndexes(SQLiteDatabase db, WithJobRecentDateTimeIndex withRecentDateTimeIndex) {
        SqlUtils.createIndex(db, "Activity", "job_uuid_idx", "uuid");

        // Column order matters here. SQLite can use this index for substate alone or for substate
        // with state, but not for state alone.
        SqlUtils.createIndex(db, "Activity", "job_idx",
                "substate",
                "state");
        SqlUtils.createIndex(db, "Activity", "job_asset_ref_idx",
                "asset_ref");
        SqlUtils.createIndex(db, "Activity", "job_contact_ref_idx",
                "contact_ref");
        SqlUtils.createIndex(db, "Activity", "job_location_ref_idx",
                "location_ref");

        SqlUtils.createIndex(db, "Activity", "job_scheduled_datetime_idx",
                "scheduled_datetime");

        SqlUtils.createIndex(db, "Activity", "job_started_datetime_idx",
                "started_datetime");

        SqlUtils.createIndex(db, "Activity", "job_completed_datetime_idx",
                "completed_datetime");

        SqlUtils.createIndex(db, "Activity", "job_paused_datetime_idx",
                "paused_datetime");

        if (withRecentDateTimeIndex == WithJobRecentDateTimeIndex.TRUE) {
            createJobRecentDatetimeIndex(db);
        }
    }

    /**
     * Public on its own so that case 11 of onUpgrade can build just this one index.
     */
    public void createJobRecentDatetimeIndex(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "Activity", "job_recent_datetime_idx", "recent_datetime");
    }

    /**
     * Each location may belong to a customer through customer_ref, a foreign key to
     * Customer(uuid). lat and lng are DECIMAL columns, and use_lat_lng is a separate BOOLEAN
     * column beside them.
     */
    public void createLocationTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Location("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "owner TEXT,"
                + "customer_ref TEXT,"
                + "name TEXT,"
                + "street_name TEXT,"
                + "locality TEXT,"
                + "region TEXT,"
                + "postcode TEXT,"
                + "country TEXT,"
                + "tax_index INTEGER,"
                + "is_billing BOOLEAN,"
                + "use_lat_lng BOOLEAN,"
                + "lat DECIMAL,"
                + "lng DECIMAL,"
                + "custom_fields TEXT DEFAULT \"[]\","
                /* relations */
                + "FOREIGN KEY(customer_ref) "
                + "REFERENCES Customer(uuid)"
                + ");");
    }

    /**
     * The composite (customer_ref, name) index covers lookups of a customer's locations, alone or
     * narrowed by name. uuid gets its own index.
     */
    public void createLocationIndexes(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "Location", "location_idx",
                "customer_ref",
                "name");

        SqlUtils.createIndex(db, "Location", "location_uuid_idx",
                "uuid");
    }

    public void createSlotTable(SQLiteDatabase db) {
        // Slot has no _id column. Its primary key is the triple (uuid, user_ref, activity_ref), so
        // one slot uuid can appear once for each user and activity pair. A second insert of the
        // same triple is rejected as a duplicate.
        db.execSQL("CREATE TABLE Slot("
                + "uuid TEXT NOT NULL,"
                + "start_datetime TIMESTAMP,"
                + "end_datetime TIMESTAMP,"
                + "duration INTEGER,"
                + "activity_ref TEXT NOT NULL,"
                + "job_assignee_ref TEXT,"
                + "user_ref TEXT NOT NULL,"
                + "timeslot_position INTEGER,"
                + "timeslot_in_job INTEGER,"
                + "state INTEGER,"
                + "substate INTEGER, "
                + "PRIMARY KEY (uuid, user_ref, activity_ref)"
                + ");");
    }

    public void createSyncMapTable(SQLiteDatabase db) {
        // One row per (table_name, record_ref) pair holds a status text and an optional fields
        // text. A second row for the same record in the same table breaks the primary key.
        db.execSQL("CREATE TABLE SyncMap("
                + "table_name TEXT NOT NULL,"
                + "record_ref TEXT NOT NULL,"
                + "status TEXT NOT NULL,"
                + "fields TEXT,"
                + "PRIMARY KEY (table_name, record_ref)"
                + ");");
    }

    /**
     * The (activity_ref, position) index leads with the activity, so it can return an activity's
     * rows already ordered by position.
     */
    public void createAccomplishedIndexes(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "Accomplished", "accomplished_uuid_idx",
                "uuid");
        SqlUtils.createIndex(db, "Accomplished", "accomplished_idx",
                "activity_ref",
                "position");
    }

    public void createAccomplishedTable(SQLiteDatabase db) {
        // activity_ref and task_ref are NOT NULL, so each row must name an Activity and a Task by
        // uuid. asset_ref and assignee_ref may be null.
        db.execSQL("CREATE TABLE Accomplished("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "owner TEXT,"
                + "activity_ref TEXT NOT NULL,"
                + "task_ref TEXT NOT NULL,"
                + "position INTEGER,"
                + "description TEXT,"
                + "attachments TEXT,"
                + "done BOOLEAN,"
                + "unit_price DECIMAL,"
                + "unit_cost DECIMAL,"
                + "asset_ref TEXT,"
                + "assignee_ref TEXT,"
                + "custom_fields TEXT,"

                + "FOREIGN KEY(activity_ref) "
                + "REFERENCES Activity(uuid),"

                + "FOREIGN KEY(task_ref) "
                + "REFERENCES Task(uuid),"

                + "FOREIGN KEY(asset_ref)"
                + "REFERENCES Asset(uuid)"
                + ");");
    }

    public void createSyncMessageTable(SQLiteDatabase db) {
        // Unlike most tables here, uuid may be null; only sync_message_text is required.
        db.execSQL("CREATE TABLE SyncMessage("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT,"
                + "sync_message_text TEXT NOT NULL,"
                + "sync_message_datetime TIMESTAMP"
                + ");");
    }

    public void createTimeEntryTable(SQLiteDatabase db) {
        // TimeEntry declares no foreign keys. action is the only required field besides uuid, and
        // lat and lng are optional.
        db.execSQL("CREATE TABLE TimeEntry("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "fa_notes TEXT,"
                + "action TEXT NOT NULL,"
                + "lat DECIMAL,"
                + "lng DECIMAL,"

                + "timestamp TIMESTAMP"
                + ");");
    }

    /**
     * WithRemovedBindTaskRef.TRUE leaves task_ref out, and onCreate passes TRUE. FALSE adds
     * task_ref as a NOT NULL column together with its comma, so the column list stays valid either
     * way.
     */
    public void createBindTable(SQLiteDatabase db, WithRemovedBindTaskRef withRemovedBindTaskRef) {
        db.execSQL("CREATE TABLE Bind("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + (withRemovedBindTaskRef == WithRemovedBindTaskRef.FALSE ? "task_ref TEXT NOT NULL," : "")
                + "accomplished_ref TEXT NOT NULL,"
                + "product_ref TEXT NOT NULL,"
                + "quantity INTEGER,"
                + "unit_price DECIMAL,"
                + "unit_cost DECIMAL,"
                + "custom_fields TEXT,"

                /* relations */
                + "FOREIGN KEY(accomplished_ref) "
                + "REFERENCES Accomplished(uuid),"

                + "FOREIGN KEY(product_ref) "
                + "REFERENCES Product(uuid)"
                + ");");
    }

    /**
     * Indexes uuid and each of the two reference columns separately; no composite index is built.
     */
    public void createBindIndexes(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "Bind", "bind_uuid_idx", "uuid");

        SqlUtils.createIndex(db, "Bind", "bind_accomplished_ref_idx",
                "accomplished_ref");

        SqlUtils.createIndex(db, "Bind", "bind_product_ref_idx",
                "product_ref");
    }

    public void createTaskTable(SQLiteDatabase db) {
        // Referenced by uuid from Associate.task_ref and Accomplished.task_ref. custom_fields
        // defaults to the text [].
        db.execSQL("CREATE TABLE Task("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "owner TEXT,"
                + "name TEXT NOT NULL,"
                + "description TEXT,"
                + "mandatory BOOLEAN,"
                + "unit_price DECIMAL,"
                + "unit_cost DECIMAL,"
                + "tax_index_1 INTEGER,"
                + "tax_index_2 INTEGER,"
                + "taxable BOOLEAN,"
                + "custom_fields TEXT DEFAULT \"[]\""
                + ");");
    }

    public void createTaskIndexes(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "Task", "task_name_idx", "name");
        SqlUtils.createIndex(db, "Task", "task_uuid_idx", "uuid");
    }

    public void createTaskGroupTable(SQLiteDatabase db) {
        // tasks is a single TEXT column, and no foreign keys are declared.
        db.execSQL("CREATE TABLE TaskGroup("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "name TEXT NOT NULL,"
                + "tasks TEXT"
                + ");");
    }

    /**
     * Runs from createIndexes only when WithTaskGroupIndices is TRUE, and otherwise through
     * createPendingIndexes.
     */
    public void createTaskGroupIndexes(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "TaskGroup", "taskgroup_name_idx", "name");
        SqlUtils.createIndex(db, "TaskGroup", "taskgroup_uuid_idx", "uuid");
    }

    public void createAssociateTable(SQLiteDatabase db) {
        // Links a Task to a Product by their uuids; both references are required.
        db.execSQL("CREATE TABLE Associate("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "task_ref TEXT NOT NULL,"
                + "product_ref TEXT NOT NULL,"

                /* relations */
                + "FOREIGN KEY(task_ref) "
                + "REFERENCES Task(uuid),"

                + "FOREIGN KEY(product_ref) "
                + "REFERENCES Product(uuid)"

                + ");");
    }

    /**
     * Drops associate_uuid_idx first, so any existing index of that name is removed and the table
     * is left with only the task_ref index. uuid gets no index here.
     */
    public void createAssociateIndexes(SQLiteDatabase db) {
        /* drop old index */
        SqlUtils.dropIndex(db, "associate_uuid_idx");

        SqlUtils.createIndex(db, "Associate", "associate_task_ref_index",
                "task_ref");
    }

    public void createUserTable(SQLiteDatabase db) {
        // The four control flags default to 0, so a row inserted without them reads as false for
        // each.
        db.execSQL("CREATE TABLE User("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "user_name TEXT,"
                + "email_address TEXT,"
                + "telno TEXT,"
                + "labor_rates TEXT,"
                + "job_enable_crew_state_control BOOLEAN DEFAULT 0,"
                + "quote_enable_crew_state_control BOOLEAN DEFAULT 0,"
                + "job_enable_task_control BOOLEAN DEFAULT 0,"
                + "quote_enable_task_control BOOLEAN DEFAULT 0"
                + ");");
    }

    public void createUserIndexes(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "User", "user_uuid_idx", "uuid");
    }

    public void createAssetTable(SQLiteDatabase db) {
        // contact_ref and location_ref are optional links to Contact and Location by uuid.
        db.execSQL("CREATE TABLE Asset("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "owner TEXT,"
                + "contact_ref TEXT,"
                + "location_ref TEXT,"
                + "name TEXT,"
                + "area TEXT,"
                + "description TEXT,"
                + "make TEXT,"
                + "model TEXT,"
                + "serial_number TEXT,"
                + "maintenance_notes TEXT,"
                + "manufacturer TEXT,"
                + "manufacturer_notes TEXT,"
                + "attachments TEXT,"
                + "custom_fields TEXT,"

                + "FOREIGN KEY(contact_ref) "
                + "REFERENCES Contact(uuid),"

                + "FOREIGN KEY(location_ref) "
                + "REFERENCES Location(uuid)"

                + ");");
    }

    /**
     * Drops asset_uuid_idx before building asset_idx on (uuid, name); the leading uuid column
     * still serves lookups by uuid alone. onUpgrade runs this builder in case 2 and again in cases
     * 17 and 18.
     */
    public void createAssetIndexes(SQLiteDatabase db) {

        /* drop existing uuid index */
        SqlUtils.dropIndex(db, "asset_uuid_idx");

        SqlUtils.createIndex(db, "Asset", "asset_idx_name",
                "name");
        SqlUtils.createIndex(db, "Asset", "asset_idx",
                "uuid",
                "name");
        SqlUtils.createIndex(db, "Asset", "asset_contact_ref_idx",
                "contact_ref");
        SqlUtils.createIndex(db, "Asset", "asset_location_ref_idx",
                "location_ref");
    }

    public void createContactTable(SQLiteDatabase db) {
        // A contact may belong to a Customer through customer_ref. name is required and surname is
        // not.
        db.execSQL("CREATE TABLE Contact("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "owner TEXT,"
                + "customer_ref TEXT,"
                + "name TEXT NOT NULL,"
                + "surname TEXT,"
                + "email_address TEXT,"
                + "telno TEXT,"
                + "custom_fields TEXT DEFAULT \"[]\","

                + "FOREIGN KEY(customer_ref) "
                + "REFERENCES Customer(uuid)"
                + ");");
    }

    /**
     * contact_idx leads with customer_ref for lookups per customer. contact_name_idx serves
     * lookups by name alone, which the composite index cannot serve.
     */
    public void createContactIndexes(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "Contact", "contact_idx",
                "customer_ref",
                "name");
        SqlUtils.createIndex(db, "Contact", "contact_name_idx",
                "name");
        SqlUtils.createIndex(db, "Contact", "contact_uuid_idx",
                "uuid");
    }

    public void createUnavailableTimeTypeTable(SQLiteDatabase db) {
        // paid and archived default to 0 when an insert leaves them out.
        db.execSQL("CREATE TABLE UnavailableTimeType("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "name TEXT,"
                + "description TEXT,"
                + "icon TEXT,"
                + "colour TEXT,"
                + "paid BOOLEAN DEFAULT 0,"
                + "archived BOOLEAN DEFAULT 0"
                + ");");
    }

    public void createUnavailableTimeTypeIndexes(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "UnavailableTimeType",
                "unavailable_time_type_uuid_idx", "uuid");
    }

    public void createUnavailableTimeTable(SQLiteDatabase db) {
        // Each row names its UnavailableTimeType through type_ref, a foreign key to that table's
        // uuid, and records who created it and when.
        db.execSQL("CREATE TABLE UnavailableTime("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "type_ref TEXT,"
                + "details TEXT,"
                + "start TIMESTAMP,"
                + "end TIMESTAMP,"
                + "created_by TEXT,"
                + "created_date TIMESTAMP,"

                + "FOREIGN KEY(type_ref) "
                + "REFERENCES UnavailableTimeType(uuid)"

                + ");");
    }

    /**
     * start gets its own index alongside uuid, so range or ordering queries on start can use it.
     */
    public void createUnavailableTimeIndexes(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "UnavailableTime",
                "unavailable_time_uuid_idx", "uuid");
        SqlUtils.createIndex(db, "UnavailableTime",
                "unavailable_time_idx", "start");
    }

    public void createUnavailableTimeRowTable(SQLiteDatabase db) {
        // Rows belong to an UnavailableTime through ut_ref, each with its own start and end.
        db.execSQL("CREATE TABLE UnavailableTimeRow("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "ut_ref TEXT,"
                + "start TIMESTAMP,"
                + "end TIMESTAMP,"

                + "FOREIGN KEY(ut_ref) "
                + "REFERENCES UnavailableTime(uuid)"

                + ");");
    }

    /**
     * Indexes ut_ref for fetching one parent's rows and start for ordering by time.
     */
    public void createUnavailableTimeRowIndexes(SQLiteDatabase db) {
        SqlUtils.createIndex(db, "UnavailableTimeRow",
                "unavailable_time_list_ut_ref_idx", "ut_ref");
        SqlUtils.createIndex(db, "UnavailableTimeRow",
                "unavailable_time_list_start_idx", "start");
    }

    /**
     * TaskGroup is the one table of onCreate that no earlier upgrade step creates; files that
     * reach case 14 without it get it here.
     */
    public void createPendingTables(SQLiteDatabase db) {
        // DatabaseUtils.queryNumEntries counts the sqlite_master rows of type table named
        // TaskGroup. A count of 0 means the table is missing. A file that already has it is left
        // as is, so repeated calls never issue a second CREATE TABLE.
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='table' AND name=?", new String[]{"TaskGroup"}) == 0) {
            createTaskGroupTable(db);
        }
    }

    /**
     * Builds the TaskGroup indexes that createIndexes skips when WithTaskGroupIndices is FALSE. It
     * expects the TaskGroup table to exist already, for example after createPendingTables.
     */
    public void createPendingIndexes(SQLiteDatabase db) {
        createTaskGroupIndexes(db);
    }

    /**
     * Builds indexes for every table except Slot, SyncMap, SyncMessage, TimeEntry and the three
     * UnavailableTime tables; onCreate adds the UnavailableTime indexes after this call. The two
     * flags let case 8 of onUpgrade leave out the recent_datetime and TaskGroup indexes.
     */
    private void createIndexes(SQLiteDatabase db, WithJobRecentDateTimeIndex withRecentDateTimeIndex, WithTaskGroupIndices withTaskGroupIndices) {
        createAccomplishedIndexes(db);
        createAssetIndexes(db);
        createAssociateIndexes(db);
        createBindIndexes(db);
        createContactIndexes(db);
        createCustomerIndexes(db);
        createProductIndexes(db);
        createActivityIndexes(db, withRecentDateTimeIndex);
        createLocationIndexes(db);
        createTaskIndexes(db);
        if (withTaskGroupIndices == WithTaskGroupIndices.TRUE) {
            createTaskGroupIndexes(db);
        }
        createUserIndexes(db);
    }

    /**
     * Runs only for a new file, inside the transaction SQLiteOpenHelper opens around it. It lands
     * straight on the version 31 schema: Activity without toSend, Bind without task_ref, and every
     * index including recent_datetime and TaskGroup. All tables are created before any index,
     * because each index needs its table in place.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createProductTable(db);
        createTaskTable(db);
        createAssociateTable(db);
        createCustomerTable(db);
        createContactTable(db);
        createLocationTable(db);
        createActivityTable(db, WithRemovedJobToSend.TRUE);
        createAccomplishedTable(db);
        createBindTable(db, WithRemovedBindTaskRef.TRUE);
        createAssetTable(db);
        createUserTable(db);
        createTaskGroupTable(db);
        createSlotTable(db);
        createSyncMapTable(db);
        createSyncMessageTable(db);
        createTimeEntryTable(db);
        createUnavailableTimeTypeTable(db);
        createUnavailableTimeTable(db);
        createUnavailableTimeRowTable(db);
        createIndexes(db, WithJobRecentDateTimeIndex.TRUE, WithTaskGroupIndices.TRUE);
        createUnavailableTimeTypeIndexes(db);
        createUnavailableTimeIndexes(db);
        createUnavailableTimeRowIndexes(db);
    }

    /**
     * The cases have no break, so entering at the stored version runs that step and every later
     * one through case 30. E.g. a file at version 27 runs addActivitySignatureUrls, then the three
     * UnavailableTime table steps, then addSyncMapFieldsColumn and addProductArchivedColumn,
     * ending at 31. Reordering cases changes what older files run, so a new step belongs at the
     * bottom.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
        // Fetched once up front because several steps below set upgrade flags on it.
        Settings settings = FAApplication.getSettings();
        switch (oldVersion) {
            // The first step adds Accomplished.attachments with ALTER TABLE. Existing rows stay,
            // and the new column starts as NULL in each of them.
            case 1:
                db.execSQL("ALTER TABLE Accomplished"
                        + " ADD COLUMN attachments TEXT");

            case 2:
                createAssetTable(db);
                createAssetIndexes(db);

                Migrations.rebuildActivityTable(this, db);

                db.execSQL("ALTER TABLE Location"
                        + " ADD COLUMN is_billing BOOLEAN");

            case 3:
                db.execSQL("ALTER TABLE Customer"
                        + " ADD COLUMN on_hold BOOLEAN");

            case 4:
                Migrations.upgradeActivityWithSignatureUrl(this, db);
                settings.setUpgradeFrom1_4Required(true);

            case 5:
                // The columnExists check makes this step skip files that already have
                // paused_datetime, so the same column is never added twice.
                if (!SqlUtils.columnExists(db, "Activity", "paused_datetime"))
                    Migrations.addActivityWorkColumns(this, db);

                Migrations.convertSignaturesToUrls(this, db);

            case 6:
                Migrations.addSignatureTermsColumns(this, db);

            case 7:
                Migrations.rebuildTablesWithUnitPrice(this, db);

            // After this step the shared index builder runs for the tables of this stage. It
            // leaves out recent_datetime, which case 11 indexes, and TaskGroup, which
            // createPendingIndexes handles.
            case 8:
                Migrations.addAssetAttachmentsColumn(this, db);
                settings.setUpgradeFrom1_8Required(true);

                /* we need to create the indexes */
                createIndexes(db, WithJobRecentDateTimeIndex.FALSE, WithTaskGroupIndices.FALSE);

            case 9:
                Migrations.rebuildBindWithoutTaskRef(this, db);

            case 10:
                Migrations.addLocationLatLngColumns(this, db);
                Migrations.addUnitCostColumns(this, db);
                Migrations.dropSearchTriggersAndTables(this, db);
                Migrations.rebuildActivityTableWithAssignee(this, db);

                settings.setUpgradeFrom1_11Required(true);

            case 11:
                Migrations.addRecentDatetimeColumn(this, db);
                Migrations.addActivityInvoicedColumn(this, db);
                Migrations.updateAssetArchivedIndexes(this, db);
                // Builds the recent_datetime index that case 8 left out, after
                // addRecentDatetimeColumn in this same case.
                createJobRecentDatetimeIndex(db);

            case 12:
                Migrations.updateLocationTable(this, db);
                Migrations.migrateCustomFields(this, db);

            case 13:
                Migrations.dropContactSearchUpdateTrigger(this, db);

            // Runs the pending schema changes and index updates, then drops the custom fields
            // table and moves temporary attachments through Settings.
            case 14:
                Migrations.updateActivityToSendIndexes(this, db);
                Migrations.applyPendingSchemaChanges(this, db);
                Migrations.updateSyncMapIndex(this, db);
                Migrations.dropCustomFieldsTable(db);
                settings.moveTmpAttachmentsToOffline();

            case 15:
                settings.setUpgradeFrom1_18Required(true);

            case 16:
                Migrations.addAccomplishedAssetRef(db);

            // Case 17 falls into 18, so files at either version rebuild the Asset indexes, which
            // drops asset_uuid_idx first.
            case 17:
            case 18:
                createAssetIndexes(db);

            case 19:
                Migrations.addUserCrewStateControl(db);
                Migrations.addAccomplishedAssigneeRef(db);
                Migrations.addUserTaskControl(db);

            case 20:
                Migrations.addBindCustomFields(db);
                Migrations.addProductCustomFields(db);

            case 21:
                // Upgraded files get the Slot table here from the same builder onCreate uses,
                // before Activity gains its scheduled_slots column.
                createSlotTable(db);
                Migrations.addActivityScheduledSlots(db);

                settings.setUpgradeFrom1_28Required(true);

            case 22:
                Migrations.addCustomerCustomFields(db);
                Migrations.addLocationCustomFields(db);
                Migrations.addContactCustomFields(db);
            case 23:
                Migrations.addAccomplishedCustomFields(db);
                Migrations.addTaskCustomFields(db);

            case 24:
                Migrations.createSyncMessageTable(db);

            case 25:
                Migrations.addAccomplishedOwner(db);
            case 26:
                Migrations.createTimeEntryTable(db);

            case 27:
                Migrations.addActivitySignatureUrls(db);

            case 28:
                Migrations.addUnavailableTimeTypeTable(this, db);
                Migrations.addUnavailableTimeTable(this, db);
                Migrations.addUnavailableTimeRowTable(this, db);

            case 29:
                Migrations.addSyncMapFieldsColumn(db);

            case 30:
                Migrations.addProductArchivedColumn(db);
        }
    }

    /**
     * Chooses whether createActivityIndexes also builds job_recent_datetime_idx.
     */
    public enum WithJobRecentDateTimeIndex {TRUE, FALSE}

    /**
     * TRUE leaves toSend out of the Activity table; FALSE puts it in.
     */
    public enum WithRemovedJobToSend {TRUE, FALSE}

    /**
     * TRUE leaves task_ref out of the Bind table; FALSE puts it in as a required column.
     */
    public enum WithRemovedBindTaskRef {TRUE, FALSE}

    /**
     * Chooses whether createIndexes also builds the TaskGroup indexes.
     */
    public enum WithTaskGroupIndices {TRUE, FALSE}
}
