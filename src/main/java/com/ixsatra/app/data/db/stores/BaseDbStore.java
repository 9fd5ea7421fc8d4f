package com.ixsatra.app.data.db.stores;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.CursorIterator;
import com.ixsatra.app.data.db.hugeCursor.SQLiteQueryBuilderFactory;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.SqlUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncMap;
import com.ixsatra.app.utils.Uuid;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementa operaciones genericas para ser usadas por las operaciones en BD
 *
 * @param <T>
 */
public abstract class BaseDbStore<T extends Model> implements IDataStore<T> {

    /**
     * Static and reassigned by every store constructor, so all stores share the settings of the
     * most recent construction.
     */
    protected static Settings settings;
    /**
     * Static: every store reads and writes through the handle passed to the most recently
     * constructed store.
     */
    private static SQLiteDatabase database;

    // Cache de los statements de insert / update
    private SQLiteStatement insertStatement;
    /**
     * All table columns, including _id, used as the projection for queries.
     */
    private String[] columns;
    private SQLiteStatement updateStatement;

    // Mapea los nombres de columnas con el numero de bind para usar en el update
    private Map<String, Integer> columnIndexes;
    /**
     * Uuid source for new rows; defaults to Uuid.generate().
     */
    private IUuidGenerator uuidGenerator;

    // Cache de reflections
    private Constructor<T> cursorConstructor;
    private Constructor<T> jsonConstructor;

    /**
     * Inicializa el store con la base de datos y compila los statements de la entidad
     *
     * @param database
     */
    protected BaseDbStore(final SQLiteDatabase database) {
        // initStatements runs from this constructor, so subclass overrides of getEntityClass and
        // getTableName run before subclass fields are set and must not depend on them.
        this.uuidGenerator = new DefaultUuidGenerator();
        settings = FAApplication.getSettings();
        // Must be assigned before initStatements, which compiles its statements against this
        // static field.
        BaseDbStore.database = database;
        initStatements();
    }

    /**
     * Ejecuta un statment preparado del update
     *
     * @param statement
     * @return La cantidad de registros modificados
     */
    private long runUpdate(final SQLiteStatement statement) {
        // Returns the number of rows changed; zero when no row matched.
        return statement.executeUpdateDelete();
    }

    /**
     * Crea un {@link T} a partir de un json
     *
     * @param obj
     * @return
     */
    private T createModel(JSONObject obj) {
        // Stays null when reflection fails; callers then receive null.
        T model = null;

        try {
            model = jsonConstructor.newInstance(obj);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return model;
    }

    /**
     * Obtiene el indice de una columna
     *
     * @param columnName
     * @return La posicion de la columna o -1 si no fue encontrada
     */
    private int getColumnIndex(final String columnName) {
        // Unboxing a missing entry throws NullPointerException, so an unmapped name, including
        // _id, yields -1.
        int columnIndex = -1;

        try {
            columnIndex = columnIndexes.get(columnName);
        } catch (NullPointerException ex) {
            Log.e(getTableName(), "No mapping for column: " + columnName);
        }

        return columnIndex;
    }

    /**
     * Obtiene el indice de una columna
     *
     * @param tableName
     * @param indexes
     * @param columnName
     * @return
     */
    private static int findColumnIndex(
            final String tableName,
            final Map<String, Integer> indexes,
            final String columnName) {
        int columnIndex = -1;

        try {
            columnIndex = indexes.get(columnName);
        } catch (NullPointerException ex) {
            Log.e(tableName, "No mapping for column: " + columnName);
        }

        return columnIndex;
    }

    /**
     * Bindea un valor dentro de un statement
     *
     * @param statement
     * @param columnIndex
     * @param value
     */
    private void bindValue(
            final SQLiteStatement statement,
            final int columnIndex,
            final Object value) {

        // A BigDecimal is a Number and would be bound through longValue, storing 2.5 as 2.
        // BindDbStore passes its decimals as strings, which take the toString branch.
        if (value == null) {
            statement.bindNull(columnIndex);
        } else if (value instanceof Double || value instanceof Float) {
            statement.bindDouble(columnIndex, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            statement.bindLong(columnIndex, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            Boolean bool = (Boolean) value;
            // SQLite has no boolean type; true is stored as 1 and false as 0.
            statement.bindLong(columnIndex, bool ? 1 : 0);
        } else {
            statement.bindString(columnIndex, value.toString());
        }
    }

    /**
     * Bindea un mapa de valores dentro de un statment utilizando el nombre de columna como mapping
     *
     * @param statement
     * @param values
     */
    private void bindValues(
            final SQLiteStatement statement,
            final Map<String, Object> values) {

        // Keys with no mapped position are skipped. Those columns keep whatever clearBindings
        // left, which is NULL.
        for (String columnName : values.keySet()) {
            int columnIndex = getColumnIndex(columnName);

            if (columnIndex > 0) {
                bindValue(statement, columnIndex, values.get(columnName));
            }
        }
    }

    /**
     * Bindea un conjunto de mapeos de valores de una declaracion
     *
     * @param statement
     * @param columnIndexes
     * @param values
     */
    private void bindMappedValues(
            final SQLiteStatement statement,
            final Map<String, Integer> columnIndexes,
            final Map<String, Object> values) {

        for (String columnName : values.keySet()) {
            int columnIndex = findColumnIndex(getTableName(), columnIndexes, columnName);

            // Bind positions start at 1, so this also excludes the -1 returned for unmapped names.
            if (columnIndex > 0) {
                bindValue(statement, columnIndex, values.get(columnName));
            }
        }
    }

    /**
     * Elimina todos los registros de la tabla de la entidad
     *
     * @return
     */
    public boolean deleteAll() {
        final SQLiteDatabase db = getDatabase();
        final long count = db.delete(getTableName(), null, null);
        // False on an empty table as well as on failure to delete.
        return count > 0;
    }

    /** True when the entity's table holds no row. */
    public boolean isEmpty() {
        return DatabaseUtils.queryNumEntries(getDatabase(), getTableName()) == 0;
    }

    /**
     * Propio para campos vinculadas por foreing keys
     *
     * @param columnName
     * @param uuid
     * @return
     */
    public boolean existsByColumn(final String columnName, final String uuid) {
        String[] columns = new String[]{"_id"};
        // columnName goes into the SQL text as is, so it must be a column name. Only the uuid
        // value is bound.
        String whereClause = columnName + "=?";
        String[] whereArgs = new String[]{uuid};

        Cursor query = getDatabase().query(getTableName(), columns, whereClause, whereArgs, null, null, null);

        final boolean result = query.getCount() > 0;
        query.close();

        return result;
    }

    /**
     * Genera un nuevo uuid para una entidad
     *
     * @return
     */
    protected String generateUuid() {
        return uuidGenerator.getUuid();
    }

    /**
     * Get the columns of the table
     *
     * @return
     */
    protected String[] getColumns() {
        return columns;
    }

    /**
     * Get the db instance
     *
     * @return
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Obtiene el ternant para buscar
     *
     * @return
     */
    public String getOwnerId() {
        return settings.getBusinessKey();
    }

    protected SQLiteQueryBuilder createQueryBuilder() {
        // Slot gets a plain builder without touching the shared huge-cursor flag.
        SQLiteQueryBuilder qb = "Slot".equals(getTableName()) ? new SQLiteQueryBuilder() : SQLiteQueryBuilderFactory.create();
        qb.setTables(getTableName());
        return qb;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Obtiene el tipo de T utilizado por la implementacion
     *
     * @return
     */
    protected abstract Class<T> getEntityClass();

    /**
     * Obtiene el nombre de la tabla que se debe utilizar para la entidad
     *
     * @return
     */
    protected String getTableName() {
        // Defaults to the entity's simple class name, e.g. Contact.class gives "Contact". Stores
        // whose table differs override this.
        return getEntityClass().getSimpleName();
    }

    /**
     * Crea el query builder para obtener datos para el cursor que retorna todos los items
     *
     * @return
     */
    protected SQLiteQueryBuilder getQueryBuilder() {
        return createQueryBuilder();
    }

    /**
     * Crea los statments especificos para la entidad.
     */
    public void initStatements() {
        // A missing constructor only prints a trace and leaves the field null. get then records
        // the failure and returns null.
        try {
            cursorConstructor = getEntityClass().getConstructor(Cursor.class);
            jsonConstructor = getEntityClass().getConstructor(JSONObject.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        String tableName = getTableName();

        // Genera el statment para crear items
        List<String> columns = SqlUtils.getColumnNames(database, tableName);
        // Copied before _id is removed, so queries still select _id.
        this.columns = new String[columns.size()];
        columns.toArray(this.columns);

        // Stamente de insert
        columns.remove("_id");
        String insertSql = SqlUtils.buildInsertSql(tableName, columns);
        insertStatement = database.compileStatement(insertSql);

        // Genera el statment para actualizar Items
        final String whereClause = "uuid=?";
        String updateSql = SqlUtils.buildUpdateSql(
                tableName,
                columns,
                whereClause);
        updateStatement = database.compileStatement(updateSql);

        // Crea el mapa de posiciones para luego insertar usando estas mismas
        columnIndexes = new HashMap<>(columns.size());
        // SQLite bind indexes are 1-based.
        int columnPosition = 1;
        for (String columnName : columns) {
            columnIndexes.put(columnName, columnPosition++);
        }

        String deleteSql = String.format("DELETE FROM %s WHERE %s=?", tableName, "uuid");
        deleteStatement = database.compileStatement(deleteSql);
    }

    /**
     * Get the default group by string
     *
     * @return
     */
    protected String getGroupBy() {
        return null;
    }

    /**
     * Get the default group by having string
     *
     * @return
     */
    protected String getHaving() {
        return null;
    }

    protected String getOrderBy() {
        return null;
    }

    // Statement de borrado por uuid
    private SQLiteStatement deleteStatement;

    /**
     * Inserta una nueva fila en la base de datos
     *
     * @param values
     * @return El id del elemento insertado
     */
    protected long insertRow(final Map<String, Object> values) {
        // Clearing first stops values from the previous insert leaking into columns absent from
        // this map.
        insertStatement.clearBindings();
        bindValues(insertStatement, values);
        // Row id of the new row; callers treat any value of 0 or less as a failed insert.
        return insertStatement.executeInsert();
    }

    /**
     * Crea un iterator de retorno
     *
     * @param cursor
     * @return
     */
    protected CursorIterator<T> createIterator(final Cursor cursor) {
        // The iterator takes over the cursor; callers must close it.
        return new CursorIterator<T>(getEntityClass(), cursor);
    }

    public void saveFromJson(JSONObject obj, boolean markAsModified) {
        // optString gives an empty string when uuid is absent, so nothing is saved for JSON
        // without a uuid.
        String uuid = obj.optString("uuid");

        if (StringUtils.isNotBlank(uuid)) {
            T modelEntity = get(uuid);

            if (modelEntity != null) {
                // When canImport is true the loaded instance is kept, otherwise a fresh model is
                // built from the JSON.
                if (!modelEntity.canImport(obj)) {
                    modelEntity = createModel(obj);
                }
            } else {
                modelEntity = createModel(obj);
            }

            // Update only: a uuid with no existing row is not inserted, and saveWithFlag returns
            // false.
            saveWithFlag(modelEntity, markAsModified);
        }
    }

    /**
     * Gets the values to be saved from the model
     *
     * @return
     */
    protected abstract Map<String, Object> getValues(final T model);

    /**
     * Actualiza una fila de un statement compilado utilizando el valor del la columna
     *
     * @param statement
     * @param columnIndexes
     * @param values
     * @param columnValue
     * @return
     */
    protected long updateByColumn(
            final SQLiteStatement statement,
            final Map<String, Integer> columnIndexes,
            final Map<String, Object> values,
            final String columnValue) {
        statement.clearBindings();
        bindMappedValues(statement, columnIndexes, values);
        // The where value goes right after the value bindings. With 6 update columns it binds at
        // 7, so values must hold exactly one entry per non-_id column.
        statement.bindString(values.size() + 1, columnValue);
        return runUpdate(statement);
    }

    /**
     * Actualiza los valores de una celda en base a su uuid
     *
     * @param values
     * @param uuid
     * @return El numero de filas modificadas
     */
    protected long updateByUuid(
            final Map<String, Object> values,
            final String uuid) {
        updateStatement.clearBindings();
        bindValues(updateStatement, values);
        // Same position rule as updateByColumn: values.size() must equal the number of update
        // columns.
        updateStatement.bindString(values.size() + 1, uuid);
        return runUpdate(updateStatement);
    }

    /**
     * Guarda un modelo marcandolo como modificado
     *
     * @return
     */
    @Override
    public boolean save(final T model) {
        return saveWithFlag(model, true);
    }

    /**
     * Obtiene una entidad a partir de su uuid
     *
     * @param uuid
     * @return El modelo si fue encontrado
     * @throws SQLException
     */
    @Override
    public T get(final String uuid) throws SQLException {

        // Uses getQueryBuilder so subclasses can change the source tables. Returns null when no
        // row matches or the model cannot be built; the exception is recorded.
        final SQLiteQueryBuilder queryBuilder = getQueryBuilder();
        final SQLiteDatabase database = getDatabase();
        final String[] columns = getColumns();
        final String selection = "uuid=?";
        final String[] selectionArgs = new String[]{uuid};

        T result = null;
        Cursor cursor = queryBuilder.query(database, columns, selection, selectionArgs, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursorConstructor.newInstance(cursor);
                }
            } catch (Exception e) {

                CrashReporting.recordException(e);

            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get all entities
     *
     * @return An iterator with the results
     */
    @Override
    public IResultIterator<T> getAll() {
        SQLiteQueryBuilder queryBuilder = createQueryBuilder();
        final SQLiteDatabase database = getDatabase();

        final String[] columns = getColumns();
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = getGroupBy();
        final String having = getHaving();
        String sortOrder = getOrderBy();

        Cursor cursor = queryBuilder.query(database, columns, selection, selectionArgs, groupBy, having, sortOrder);

        return createIterator(cursor);
    }

    /**
     * Obtiene solo los valores a modificar
     *
     * @param model
     * @return
     */
    protected JSONArray getChangedFields(final T model) {
        // Null means no custom fields are passed to SyncMap.
        return null;
    }

    /**
     * Delete a model
     *
     * @param model
     * @return
     */
    @Override
    public boolean delete(final T model) {
        boolean result = false;

        // Null model or null uuid returns false. A successful delete is always marked for sync.
        if (model != null) {
            if (model.getUuid() != null) {
                final String modelUuid = model.getUuid();
                result = deleteByUuid(modelUuid, true);
            }
        }

        return result;
    }

    @Override
    public T findMatching(final T model) throws SQLException {
        return get(model.getUuid());
    }

    @Override
    public boolean saveWithFlag(final T model, boolean markAsModified) {
        if (model != null) {
            final Map<String, Object> values = getValues(model);
            Log.d("Update", "Update " + model.getClass().getSimpleName() + " values in db: " + values.toString());

            // Custom fields are only computed when the change will be marked.
            final JSONArray customFieldsJSONArray = (markAsModified) ? getChangedFields(model) : null;

            // Sync marking and Job refresh only happen when a row actually changed.
            if (updateByUuid(values, model.getUuid()) > 0) {

                if (markAsModified) {
                    SyncMap.markModified(model.getUuid(), getTableName(), customFieldsJSONArray);
                    if (model instanceof Job) {
                        // A refresh failure is recorded and does not change the result; the row is
                        // already saved.
                        try {
                            ((Job) model).refreshStores();
                        } catch (Exception e) {
                            CrashReporting.recordException(e);
                        }
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Update the owner of all entities with ownerId = originOwner, to targetOwner
     *
     * @param originOwner
     * @param targetOwner
     * @return
     */
    public boolean updateOwner(
            final String originOwner,
            final String targetOwner) {
        String where = "owner=?";
        String[] whereArgs = {originOwner};

        ContentValues values = new ContentValues();
        values.put("owner", targetOwner);
        // True only if at least one row had originOwner.
        long affectedRows = database.update(getTableName(), values, where, whereArgs);
        return affectedRows > 0;
    }

    /**
     * Inserst a model
     *
     * @param model
     * @return
     */
    public T insertModel(final T model) {
        long rowId = -1L;

        if (model != null) {
            final Map<String, Object> values = getValues(model);
            // A null model skips the insert and returns null.
            rowId = insertRow(values);
        }

        T createdModel = null;

        // Returns the same instance, not a reloaded copy; any row id of 0 or less gives null.
        if (rowId > 0) {
            createdModel = model;
        }

        return createdModel;
    }

    public T insertFromJson(final JSONObject jsonObject) {
        final T model = createModel(jsonObject);
        return insertModel(model);
    }

    /**
     * Borra un modelo de la tabla de la entidad
     *
     * @param model
     * @param markAsModified
     */
    public boolean deleteModel(
            final T model,
            final boolean markAsModified) {
        boolean result = false;

        if (model != null) {
            if (model.getUuid() != null) {
                final String modelUuid = model.getUuid();
                result = deleteByUuid(modelUuid, markAsModified);
            }
        }

        return result;
    }

    public boolean deleteByUuid(
            final String uuid,
            final boolean markAsModified) {

        deleteStatement.clearBindings();
        deleteStatement.bindString(1, uuid);

        // Marked deleted only when a row was removed and the flag is set.
        boolean result = runUpdate(deleteStatement) > 0;
        if (result && markAsModified) {
            SyncMap.markDeleted(uuid, getTableName());
        }

        return result;
    }

    public boolean deleteFromJson(final JSONObject jsonObject, final boolean markAsModified) {
        boolean result = false;

        if (jsonObject != null) {
            String uuid = jsonObject.optString("uuid");

            // Missing or blank uuid returns false without touching the table.
            if (!StringUtils.isBlank(uuid)) {
                result = deleteByUuid(uuid, markAsModified);
            }
        }

        return result;
    }

    private class DefaultUuidGenerator implements IUuidGenerator {

        @Override
        public String getUuid() {
            return Uuid.generate();
        }
    }

    public interface IUuidGenerator {

        String getUuid();
    }
}
