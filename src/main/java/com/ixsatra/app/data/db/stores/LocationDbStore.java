/*
 * Keeps customer locations, serving ILocationDataStore. createLocation marks a customer's first
 * location as billing, and getPrimaryLocation later finds a customer's location by that flag.
 * getDeleteStatus explains why a location may not be deleted. CustomerDbStore calls it with the
 * count check off, because all of the customer's locations go together. The search methods add a
 * customer_ref condition after the LIKE clause, so the term's arguments come first and the
 * customer uuid last.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatra.app.data.interfaces.ILocationDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.SearchUtils;
import com.ixsatra.app.utils.SyncMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class LocationDbStore extends BaseDbStore<Location> implements ILocationDataStore<Location>
{

    /**
     * lat and lng are boxed Doubles, so a location can be stored without coordinates, and
     * use_lat_lng records whether they are to be used.
     */
    private Map<String, Object> buildLocationValues( String uuid,
        String owner,
        String customerRef,
        String name,
        String streetName,
        String locality,
        String region,
        String country,
        String postcode,
        int taxIndex,
        boolean isBilling,
        Double lat,
        Double lng,
        boolean useLatLng,
        JSONArray customfields )
    {
        Map<String, Object> ret = new HashMap<>( 15 );

        ret.put( "uuid", uuid );
        ret.put( "owner", owner );
        ret.put( "customer_ref", customerRef );
        ret.put( "name", name );
        ret.put( "street_name", streetName );
        ret.put( "region", region );
        ret.put( "locality", locality );
        ret.put( "postcode", postcode );
        ret.put( "tax_index", taxIndex );
        ret.put( "country", country );
        ret.put( "is_billing", isBilling );
        ret.put( "use_lat_lng", useLatLng );
        ret.put( "lat", lat );
        ret.put( "lng", lng );
        ret.put( "custom_fields", customfields != null ? customfields.toString( ) : "[]" );

        return ret;
    }

    protected LocationDbStore( SQLiteDatabase sqLiteDatabase )
    {
        super( sqLiteDatabase );
    }

    @Override
    protected Class<Location> getEntityClass( )
    {
        return Location.class;
    }

    @Override
    protected String getOrderBy( )
    {
        // Expands to "name,street_name,locality,region,postcode,country COLLATE NOCASE". In SQLite
        // the COLLATE applies only to the term it follows, here country, so the other five terms
        // sort with the default collation. Locale.US keeps the formatting independent of the
        // device locale.
        return String.format( Locale.US, "%s,%s,%s,%s,%s,%s COLLATE NOCASE", "name", "street_name", "locality", "region", "postcode", "country" );
    }

    /**
     * One success value and four refusal reasons, listed in the order getDeleteStatus checks them.
     */
    public enum LocationCanBeDeleted
    {
        CAN_BE_DELETED,
        CANNOT_USED_IN_ASSET,
        CANNOT_USED_IN_JOB,
        CANNOT_CUSTOMER_ONLY_LOCATION,
        CANNOT_NOT_OWNER,
    }

    /**
     * This form always applies the only-location rule.
     */
    public LocationCanBeDeleted getDeleteStatus( Location location ) {
        return getDeleteStatus(location, true);
    }

    /**
     * Returns the first reason that applies, in this order: asset, job, only location, ownership.
     * For example, a location used by both an asset and a job yields CANNOT_USED_IN_ASSET. Each
     * iterator is closed right after its count is read.
     */
    public LocationCanBeDeleted getDeleteStatus( Location location, boolean checkCount ) {
        FaDataStores stores = FaDataStores.getInstance( );

        IResultIterator<Asset> assets = stores.assetStore.queryByLocation( location );
        int assetCount = assets.getCount( );
        assets.close( );

        if( assetCount > 0 )
            return LocationCanBeDeleted.CANNOT_USED_IN_ASSET;

        IResultIterator<Job> jobs = stores.jobStore.getByLocation( location );
        int jobCount = jobs.getCount( );
        jobs.close( );

        if( jobCount > 0 )
            return LocationCanBeDeleted.CANNOT_USED_IN_JOB;

        // A customer must keep at least one location
        if (checkCount) {
            IResultIterator<Location> all = findByCustomerUuid( location.getCustomerRef( ) );
            int count = all.getCount( );
            all.close( );

            // Only a count of exactly one refuses. A customer with two locations, for instance,
            // moves on to the ownership check.
            if( count == 1 )
                return LocationCanBeDeleted.CANNOT_CUSTOMER_ONLY_LOCATION;
        }

        Entities entities = Entities.getInstance( );

        // Deletion is allowed when the user holds DELETE permission on Location, or when the
        // location is owned by the current user. It is refused only when both are false.
        if( ( entities.hasPermission( "Location", Entities.Permissions.DELETE, false )
              || location.isOwnedByCurrentUser( ) )
            == false )
            return LocationCanBeDeleted.CANNOT_NOT_OWNER;

        return LocationCanBeDeleted.CAN_BE_DELETED;
    }

    public Location createLocation( Customer parent,
        String name,
        String streetName,
        String locality,
        String region,
        String country,
        String postcode,
        int taxIndex,
        Double lat,
        Double lng,
        boolean useLatLng,
        JSONArray customFields )
    {
        // The customer's first location becomes its billing location
        IResultIterator<Location> iter = getLocationsForCustomer( parent );
        // The count is taken before the insert, so the new row is not included in it. A customer
        // with 0 locations gets a billing location, and one with 1 or more gets a non-billing one.
        boolean isBilling = iter.getCount( ) == 0;
        iter.close( );

        String uuid = generateUuid( );

        // The owner comes from getOwnerId, and customer_ref comes from the parent's uuid.
        long res = insertRow( buildLocationValues( uuid,
            getOwnerId( ),
            parent.getUuid( ),
            name,
            streetName,
            locality,
            region,
            country,
            postcode,
            taxIndex,
            isBilling,
            lat,
            lng,
            useLatLng,
            customFields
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
    protected Map<String, Object> getValues( Location object )
    {
        return buildLocationValues( object.getUuid( ),
            object.getOwner( ),
            object.getCustomerRef( ),
            object.getName( ),
            object.getStreetName( ),
            object.getLocality( ),
            object.getRegion( ),
            object.getCountry( ),
            object.getPostcode( ),
            object.getTaxIndex( ),
            object.isBilling( ),
            object.getLat( ),
            object.getLng( ),
            object.isUseLatLng( ),
            object.getCustomFields( )
        );
    }

    /**
     * Delegates to findByCustomerUuid, so results use the address ordering from getOrderBy.
     */
    @Override
    public IResultIterator<Location> getLocationsForCustomer( Customer customer )
    {
        return findByCustomerUuid( customer.getUuid( ) );
    }

    /**
     * The customer condition is appended after the LIKE clause, and its uuid is added as the last
     * argument, so the placeholders and arguments stay aligned.
     */
    public IResultIterator<Location> searchLocationsForCustomer( Customer customer, String term )
    {
        String[] cols = {
            "name",
            "street_name",
            "locality",
            "region",
            "postcode",
            "country"
        };
        SearchUtils.SearchData sql = SearchUtils.buildLikeClause( term, cols );
        sql.appendSql( " AND customer_ref=?" );
        sql.addArgs( customer.getUuid( ) );
        Cursor cursor = getDatabase( )
            .query( getTableName( ), getColumns( ), sql.getSql( ), sql.getArgs( ), getGroupBy( ), getHaving( ), getOrderBy( ) );
        return createIterator( cursor );
    }

    /**
     * Works the same as searchLocationsForCustomer but takes the customer uuid directly.
     */
    public IResultIterator<Location> searchLocationsByCustomerUuid( String uuid, String term )
    {
        String[] cols = {
            "name",
            "street_name",
            "locality",
            "region",
            "postcode",
            "country"
        };
        SearchUtils.SearchData sql = SearchUtils.buildLikeClause( term, cols );
        sql.appendSql( " AND customer_ref=?" );
        sql.addArgs( uuid );
        Cursor cursor = getDatabase( )
            .query( getTableName( ), getColumns( ), sql.getSql( ), sql.getArgs( ), getGroupBy( ), getHaving( ), getOrderBy( ) );
        return createIterator( cursor );
    }

    /**
     * Only params[0] is read, and it is used as the customer uuid. Any further elements are
     * ignored, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    public Cursor searchLocationsCursor( String term, String[] params )
    {
        String[] cols = {
                "name",
                "street_name",
                "locality",
                "region",
                "postcode",
                "country"
        };
        SearchUtils.SearchData sql = SearchUtils.buildLikeClause( term, cols );
        sql.appendSql( " AND customer_ref=?" );
        sql.addArgs( params[0] );
        return getDatabase( )
                .query( getTableName( ), getColumns( ), sql.getSql( ), sql.getArgs( ), getGroupBy( ), getHaving( ), getOrderBy( ) );
    }

    /**
     * Returns every location whose customer_ref equals uuid, in address order. getDeleteStatus
     * counts this result, and getLocationsForCustomer delegates to it.
     */
    public IResultIterator<Location> findByCustomerUuid( String uuid )
    {
        String sql = "customer_ref=?";
        String[] params = { uuid };
        Cursor cursor = getDatabase( )
            .query( getTableName( ), getColumns( ), sql, params, getGroupBy( ), getHaving( ), getOrderBy( ) );
        return createIterator( cursor );
    }

    @Override
    public Location getPrimaryLocation( Customer customer )
    {
        String whereClause = "customer_ref=? AND is_billing=1";
        String[] whereArgs = { customer.getUuid( ) };

        // The query has no ordering, so if several rows carry is_billing=1 the one returned is
        // whichever SQLite yields first.
        Cursor cursor = getDatabase( )
            .query( true, getTableName( ), getColumns( ), whereClause, whereArgs, null, null, null, null );

        if( cursor == null )
            return null;

        if( ! cursor.moveToFirst( ) )
        {
            cursor.close( );
            return null;
        }

        // The Location is built straight from the cursor's first row, and the cursor is closed
        // before the Location is returned.
        Location ret = new Location( cursor );
        cursor.close( );

        return ret;
    }
}
