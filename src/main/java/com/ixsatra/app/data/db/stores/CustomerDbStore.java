/*
 * Keeps customer rows in SQLite on top of BaseDbStore, and answers questions that span other
 * tables by reaching the sibling stores through the FaDataStores singleton. createCustomer and
 * getValues share one column builder, so inserts and saves write the same ten columns, and a
 * successful insert is recorded in SyncMap before the row is read back. isDeletable reports
 * whether linked assets, jobs, locations or contacts block removal. deleteByUuid removes the
 * customer's locations and contacts through their own stores before deleting the customer row
 * itself. The two search methods run the same LIKE clause over five text columns, one returning an
 * iterator and one a row-limited cursor.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.utils.SearchUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CustomerDbStore extends BaseDbStore<Customer>
{
    /**
     * Maps each argument to its column name. Custom fields are stored as JSON text, and "[]" is
     * written when none are given, so this builder never puts a null into that column.
     */
    private Map<String, Object> buildCustomerValues( String uuid, String owner,
        String name,
        String emailAddress,
        String telno,
        String website,
        String notes,
        boolean taxable,
        boolean onHold,
        JSONArray customFields )
    {
        // Ten entries fit without a resize: a capacity of 10 rounds up to a table of 16 with a
        // threshold of 12.
        Map<String, Object> values = new HashMap<>( 10 );

        values.put( "uuid", uuid );
        values.put( "owner", owner );
        values.put( "name", name );
        values.put( "taxable", taxable );
        values.put( "email_address", emailAddress );
        values.put( "telno", telno );
        values.put( "website", website );
        values.put( "notes", notes );
        values.put( "on_hold", onHold );
        values.put( "custom_fields", customFields != null ? customFields.toString( ) : "[]" );

        return values;
    }

    protected CustomerDbStore( SQLiteDatabase sqLiteDatabase )
    {
        super( sqLiteDatabase );
    }

    @Override
    protected Class<Customer> getEntityClass( )
    {
        return Customer.class;
    }

    @Override
    protected String getOrderBy( )
    {
        // The ordering text comes from a string resource formatted with the name column, so the
        // same ordering applies to getAll and to both search methods.
        return StringUtils.getFormattedString( R.string.sql_nocase_order, "name" );
    }

    /**
     * Returns false at the first blocking link and true only when every check passes. The checks
     * run in this order: any asset, then any job, then any location its store refuses to delete,
     * then any contact its store refuses to delete.
     */
    public boolean isDeletable( Customer customer )
    {
        IResultIterator<Asset> assets = FaDataStores.getInstance( ).assetStore.queryByCustomer( customer );
        int assetCount = assets.getCount( );
        // Each iterator is closed as soon as its count is read, so no cursor stays open while the
        // next store is queried.
        assets.close( );

        if( assetCount > 0 )
            return false;

        IResultIterator<Job> jobsIterator = FaDataStores.getInstance( ).jobStore.getByCustomer( customer );
        int jobCount = jobsIterator.getCount( );
        jobsIterator.close( );

        if( jobCount > 0 )
            return false;

        IResultIterator<Location> locationsIterator = FaDataStores.getInstance( ).locationStore.getLocationsForCustomer( customer );

        try
        {
            while( locationsIterator.hasNext( ) )
            {
                Location location = locationsIterator.next( );
                // Passing false skips the one-location-per-customer rule, because every location
                // would be removed along with the customer. The asset, job and ownership checks
                // still apply.
                LocationDbStore.LocationCanBeDeleted verdict = FaDataStores.getInstance( ).locationStore.getDeleteStatus( location, false );

                // Only CAN_BE_DELETED lets the loop go on. Any refusal reason ends the check with
                // false.
                if( verdict == LocationDbStore.LocationCanBeDeleted.CAN_BE_DELETED )
                    continue;

                return false;
            }
        }
        finally
        {
            // The finally block closes the cursor on the early return as well as after a full
            // pass.
            locationsIterator.close( );
        }

        IResultIterator<Contact> contactsIterator = FaDataStores.getInstance( ).contactStore.findByCustomer( customer );

        try
        {
            while( contactsIterator.hasNext( ) )
            {
                Contact contact = contactsIterator.next( );

                if( FaDataStores.getInstance( ).contactStore.canDelete( contact ) )
                    continue;

                return false;
            }
        }
        finally
        {
            contactsIterator.close( );
        }

        return true;
    }

    public Customer createCustomer( String name,
        String emailAddress,
        String telno,
        String website,
        String notes,
        boolean taxable,
        boolean onHold,
        JSONArray customFields )
    {
        String uuid = generateUuid( );

        // The owner comes from getOwnerId, not from an argument, so every new customer belongs to
        // the current owner id.
        long res = insertRow( buildCustomerValues( uuid,
            getOwnerId( ),
            name,
            emailAddress,
            telno,
            website,
            notes,
            taxable,
            onHold,
            customFields
        ) );

        // A non-positive row id is treated as a failed insert. In that case nothing is marked for
        // sync and null is returned.
        if( res > 0 )
        {
            // The uuid is marked as created in this table, and then the row is reloaded through
            // get, so the caller receives the entity exactly as stored.
            SyncMap.markCreated( uuid, getTableName( ) );
            return get( uuid );
        }
        else
        {
            return null;
        }
    }

    @Override
    protected Map<String, Object> getValues( Customer object )
    {
        // Uses the owner already on the object rather than getOwnerId, so saving an existing
        // customer keeps its original owner.
        return buildCustomerValues( object.getUuid( ),
            object.getOwner( ),
            object.getName( ),
            object.getEmail( ),
            object.getTelno( ),
            object.getWebsite( ),
            object.getNotes( ),
            object.isTaxable( ),
            object.isOnHold( ),
            object.getCustomFields( )
        );
    }

    /**
     * Runs one raw query with correlated subqueries and returns counts keyed by customer uuid.
     * Assets are counted as asset rows linked either to one of the customer's locations or to one
     * of its contacts. For example, an asset at location L1 that also names the customer's contact
     * is counted once, giving numAssets 1 rather than 2.
     */
    public Map<String, CustomerStats> getCustomerStats( )
    {
        HashMap<String, CustomerStats> map = new HashMap<>( );

        String sql = "select uuid, name,\n" +
                "\t(select count(*) from location l where l.customer_ref = c.uuid) as numLocations,\n" +
                "    (select count(*) from contact ct where ct.customer_ref = c.uuid) as numContacts,\n" +
                "    (select count(*) from asset a where a.location_ref in (select uuid from location where customer_ref = c.uuid) or a.contact_ref in (select uuid from contact where customer_ref = c.uuid)) as numAssets\n" +
                "from customer c";

        Cursor cursor = getDatabase( ).rawQuery( sql, null );

        // Column indexes are looked up once, before the loop, and then reused for every row.
        int uuidIdx = cursor.getColumnIndex( "uuid" );
        int numLocationsIdx = cursor.getColumnIndex( "numLocations" );
        int numContactsIdx = cursor.getColumnIndex( "numContacts" );
        int numAssetsIdx = cursor.getColumnIndex( "numAssets" );

        while( cursor.moveToNext( ) )
        {
            String uuid = cursor.getString( uuidIdx );
            CustomerStats stats = new CustomerStats( uuid,
                cursor.getInt( numLocationsIdx ),
                cursor.getInt( numContactsIdx ),
                cursor.getInt( numAssetsIdx )
            );

            map.put( uuid, stats );
        }

        cursor.close( );

        return map;
    }

    /**
     * A holder of the three counts filled in by getCustomerStats. Its constructor is
     * package-private, so only code in this package creates instances.
     */
    public static class CustomerStats
    {
        CustomerStats( String uuid, int locations, int contacts, int assets )
        {
            this.numLocations = locations;
            this.numContacts = contacts;
            this.numAssets = assets;
        }

        public int numLocations;
        public int numContacts;
        public int numAssets;
    }

    /**
     * SearchUtils turns the term into a WHERE clause with its own arguments over these five
     * columns. Results use the same name ordering as getAll.
     */
    public IResultIterator<Customer> searchCustomers( String term )
    {
        String[] cols = { "name", "email_address", "telno", "website", "notes" };

        SearchUtils.SearchData sql = SearchUtils.buildLikeClause( term, cols );
        Cursor cursor = getDatabase( )
            .query( getTableName( ), getColumns( ), sql.getSql( ), sql.getArgs( ), getGroupBy( ), getHaving( ), getOrderBy( ) );

        return createIterator( cursor );
    }

    /**
     * Works like searchCustomers but returns the raw cursor, capped at limit rows. The limit is
     * passed as text because SQLiteDatabase.query takes the limit as a string.
     */
    public Cursor searchCustomersCursor( String term, int limit )
    {
        String[] cols = { "name", "email_address", "telno", "website", "notes" };

        SearchUtils.SearchData sql = SearchUtils.buildLikeClause( term, cols );
        return getDatabase( )
            .query( getTableName( ),
                getColumns( ),
                sql.getSql( ),
                sql.getArgs( ),
                getGroupBy( ),
                getHaving( ),
                getOrderBy( ),
                "" + limit
            );
    }

    /**
     * Does not consult isDeletable. It deletes each linked location and contact through its own
     * store's delete, so that store's delete handling runs, and only then deletes the customer
     * through the base class with the given forceDelete flag.
     */
    @Override
    public boolean deleteByUuid( String uuid, boolean forceDelete )
    {
        FaDataStores stores = FaDataStores.getInstance( );

        IResultIterator<Location> iter = stores.locationStore.findByCustomerUuid( uuid );

        while( iter.hasNext( ) )
        {
            Location location = iter.next( );

            stores.locationStore.delete( location );
        }

        // The location iterator is closed before the contact query opens its own cursor.
        iter.close( );

        IResultIterator<Contact> contactIter = stores.contactStore.findByCustomerRef( uuid );

        while( contactIter.hasNext( ) )
        {
            Contact contact = contactIter.next( );
            stores.contactStore.delete( contact );
        }

        contactIter.close( );

        return super.deleteByUuid( uuid, forceDelete );
    }
}
