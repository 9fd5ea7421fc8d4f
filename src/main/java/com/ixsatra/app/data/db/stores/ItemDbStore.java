/*
 * Keeps product rows in the "Product" table for the Item model. createItem and getValues share one
 * column builder, and a successful insert is marked in SyncMap before the row is read back. getAll
 * and the cursor searches hide archived rows only when the item-archival setting is on. The task
 * queries exclude products that already have an Associate row for the task, and isUnused checks
 * the Associate and Bind tables for any reference to a product.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.utils.SearchUtils;
import com.ixsatra.app.utils.SqlUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncMap;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ItemDbStore extends BaseDbStore<Item>
{
    private static final String DESC_COL = "description";
    private static final String UNIT_PRICE_REF = "unit_price";
    private static final String UNIT_COST_REF = "unit_cost";
    private static final String TAXABLE_REF = "taxable";
    private static final String TAX_IDX_1_REF = "tax_index_1";
    private static final String TAX_IDX_2_REF = "tax_index_2";
    private static final String PART_NUMBER_REF = "part_number";
    /**
     * Public so that other code can name this table. It is also used to qualify column names in
     * the task queries.
     */
    public static final String TABLE_NAME = "Product";

    /**
     * Prices are stored as BigDecimal text, which keeps the scale: 12.50 is written as "12.50",
     * not as a double. A null price stays null. Custom fields default to "[]".
     */
    private Map<String, Object> buildItemValues( String uuid, String owner,
        String name,
        String description,
        String partNumber,
        BigDecimal unitPrice,
        BigDecimal unitCost,
        boolean taxable,
        int taxIndex1,
        int taxIndex2,
        JSONArray customFields,
        boolean archived )
    {
        Map<String, Object> values = new HashMap<>( 10 );

        values.put( "uuid", uuid );
        values.put( "owner", owner );
        values.put( "name", name );
        values.put( DESC_COL, description );
        values.put( PART_NUMBER_REF, partNumber );
        values.put( UNIT_PRICE_REF, unitPrice != null ? unitPrice.toString( ) : null );
        values.put( UNIT_COST_REF, unitCost != null ? unitCost.toString( ) : null );
        values.put( TAXABLE_REF, taxable );
        values.put( "custom_fields", customFields != null ? customFields.toString( ) : "[]" );
        values.put( TAX_IDX_1_REF, taxIndex1 );
        values.put( TAX_IDX_2_REF, taxIndex2 );
        values.put( "archived", archived );

        return values;
    }

    protected ItemDbStore( SQLiteDatabase sqLiteDatabase )
    {
        super( sqLiteDatabase );
    }

    @Override
    protected Class<Item> getEntityClass( )
    {
        return Item.class;
    }

    @Override
    protected String getOrderBy( )
    {
        return StringUtils.getFormattedString( R.string.sql_nocase_order, "name" );
    }

    /**
     * Returns false as soon as any Associate row or any Bind row has product_ref equal to this
     * item's uuid. Only the _id column is fetched, because the row count is all that is needed.
     */
    public boolean isUnused( Item item )
    {
        String[] args = { item.getUuid( ) };
        String cols[] = { "_id" };

        Cursor cursor = getDatabase( ).query( "Associate", cols, "product_ref=?", args, null, null, null, null );

        if( cursor.getCount( ) > 0 )
        {
            // The cursor is closed on each early return as well as before the second query reuses
            // the variable.
            cursor.close( );
            return false;
        }

        cursor.close( );

        cursor = getDatabase( ).query( "Bind", cols, "product_ref=?", args, null, null, null );

        if( cursor.getCount( ) > 0 )
        {
            cursor.close( );
            return false;
        }

        cursor.close( );

        return true;
    }

    public Item createItem( String name,
        String description,
        String partNumber,
        BigDecimal unitPrice,
        BigDecimal unitCost,
        boolean taxable,
        int taxIndex1,
        int taxIndex2,
        JSONArray customFields,
        boolean archived )
    {
        String uuid = generateUuid( );

        // New items take the current owner id, and the archived flag is taken as given.
        long res = insertRow( buildItemValues( uuid,
            getOwnerId( ),
            name,
            description,
            partNumber,
            unitPrice,
            unitCost,
            taxable,
            taxIndex1,
            taxIndex2,
            customFields,
            archived
        ) );

        // A non-positive row id means the insert failed, so nothing is marked for sync and null is
        // returned.
        if( res > 0 )
        {
            SyncMap.markCreated( uuid, getTableName( ) );
            return get( uuid );
        }
        else
        {
            return null;
        }
    }

    @Override
    protected Map<String, Object> getValues( Item object )
    {
        // Keeps the object's stored owner, so an edit does not change ownership.
        return buildItemValues( object.getUuid( ),
            object.getOwner( ),
            object.getName( ),
            object.getDescription( ),
            object.getPartNumber( ),
            object.getUnitPrice( ),
            object.getUnitCost( ),
            object.isTaxable( ),
            object.getTaxIndex1( ),
            object.getTaxIndex2( ),
            object.getCustomFields( ),
            object.getArchived( )
        );
    }

    /**
     * Returns the products that have no Associate row for this task. The columns are qualified
     * with the Product table name. This query applies no archived filter.
     */
    public IResultIterator<Item> getAvailableForTask( String taskUUID )
    {
        String[] cols = SqlUtils.prefixColumns( getColumns( ), TABLE_NAME );
        String sql = "uuid NOT IN (SELECT product_ref FROM Associate WHERE task_ref =?)";
        String[] args = { taskUUID };

        Cursor cursor = getDatabase( )
            .query( getTableName( ), cols, sql, args, getGroupBy( ), getHaving( ), getOrderBy( ) );

        return createIterator( cursor );
    }

    /**
     * Returns rows that match neither value in excludedUuids, using the NOT LIKE clause
     * SearchUtils builds over the uuid column, and adds an archived filter when the setting is on.
     * For example, with archival on and two uuids the selection is "archived = 0 AND " plus the
     * clause, with the clause's arguments. With archival off and an empty array the selection is
     * null, and the query returns up to limit rows of every product.
     */
    public Cursor searchItemsByUuids( String[] excludedUuids, int limit )
    {
        SearchUtils.SearchData sql = SearchUtils.buildNotLikeClause( excludedUuids, new String[]{ "uuid" } );

        String baseWhere = "";

        if( FAApplication.getSettings( ).isItemArchival( ) )
            baseWhere = "archived = 0";

        if( excludedUuids.length > 0 )
        {
            if( ! baseWhere.isEmpty( ) )
                baseWhere += " AND ";

            baseWhere += sql.getSql( );
        }

        return getDatabase( )
            .query( getTableName( ),
                getColumns( ),
                baseWhere.isEmpty( ) ? null : baseWhere,
                excludedUuids.length == 0 ? null : sql.getArgs( ),
                getGroupBy( ),
                getHaving( ),
                getOrderBy( ),
                String.valueOf( limit )
            );
    }

    /**
     * Matches the term against name, description and part number. Unlike getAll, it does not
     * filter out archived rows.
     */
    public IResultIterator<Item> searchItems( String term )
    {
        String[] queryCols = { "name", DESC_COL, PART_NUMBER_REF };

        SearchUtils.SearchData sql = SearchUtils.buildLikeClause( term, queryCols );

        Cursor c = getDatabase( ).query( getTableName( ),
            getColumns( ),
            sql.getSql( ),
            sql.getArgs( ),
            getGroupBy( ),
            getHaving( ),
            getOrderBy( )
        );

        return createIterator( c );
    }

    public IResultIterator<Item> searchItemsForTask( String term, String taskUUID )
    {
        String[] queryCols = { "name", DESC_COL, PART_NUMBER_REF };

        String[] cols = SqlUtils.prefixColumns( getColumns( ), TABLE_NAME );

        SearchUtils.SearchData sql = SearchUtils.buildLikeClause( term, queryCols );
        // The task uuid is appended after the LIKE arguments. SQLiteQueryBuilder puts the
        // appendWhere text before the selection, so the LIKE placeholders come first and the
        // task_ref placeholder comes last, matching this argument order.
        sql.addArgs( taskUUID );

        SQLiteQueryBuilder builder = createQueryBuilder( );
        // The LIKE match runs as a subquery on _id, which keeps its unqualified column names apart
        // from the qualified outer columns.
        builder.appendWhere( "Product._id IN (SELECT _id FROM Product WHERE " + sql.getSql( ) + ")" );

        Cursor c = builder.query( getDatabase( ),
            cols,
            "uuid NOT IN (SELECT product_ref FROM Associate WHERE task_ref =?)",
            sql.getArgs( ),
            getGroupBy( ),
            getHaving( ),
            getOrderBy( )
        );

        return createIterator( c );
    }

    /**
     * Overridden so that archived products disappear from the full list when the item-archival
     * setting is on. Otherwise every row is returned.
     */
    @Override
    public IResultIterator<Item> getAll( )
    {
        SQLiteQueryBuilder queryBuilder = createQueryBuilder( );

        if( FAApplication.getSettings( ).isItemArchival( ) )
            queryBuilder.appendWhere( "archived = 0" );

        Cursor c = queryBuilder.query( getDatabase( ), getColumns( ), null, null, getGroupBy( ), getHaving( ), getOrderBy( ) );

        return createIterator( c );
    }

    public Cursor searchItemsCursor( String term, int limit )
    {
        String[] queryCols = { "name", DESC_COL, PART_NUMBER_REF };

        SearchUtils.SearchData sql = SearchUtils.buildLikeClause( term, queryCols );

        String where = sql.getSql( );

        // The archived filter is appended to the end of the LIKE clause, and the result is capped
        // at limit rows.
        if( FAApplication.getSettings( ).isItemArchival( ) )
            where += " AND archived = 0";

        return getDatabase( )
            .query( getTableName( ), getColumns( ), where, sql.getArgs( ), getGroupBy( ), getHaving( ), getOrderBy( ), "" + limit );
    }

    /**
     * SearchUtils builds a single clause that both excludes the given uuids and matches the term
     * over the three text columns. The archived filter and the row limit are then applied as in
     * searchItemsCursor.
     */
    public Cursor searchItemsByFields( String[] excludedUuids, String term, int limit )
    {
        String[] queryCols = { "name", DESC_COL, PART_NUMBER_REF };

        SearchUtils.SearchData sql = SearchUtils.buildExcludeClause( excludedUuids, queryCols, term );

        String where = sql.getSql( );

        if( FAApplication.getSettings( ).isItemArchival( ) )
            where += " AND archived = 0";

        return getDatabase( )
            .query( getTableName( ), getColumns( ), where, sql.getArgs( ), getGroupBy( ), getHaving( ), getOrderBy( ), "" + limit );
    }

    /**
     * Every query in this class, and every base-class query that calls getTableName, targets the
     * Product table.
     */
    @Override
    public String getTableName( )
    {
        return TABLE_NAME;
    }
}
