/*
 * Keeps sync log messages in the SyncMessage table, each as message text plus a timestamp, and
 * hands them back as a raw cursor in the base class's order.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatra.app.data.models.SyncLogMessage;

import java.util.HashMap;
import java.util.Map;

public class MessageDbStore extends BaseDbStore<SyncLogMessage>
{

    /**
     * Only these three columns are written. The timestamp is stored as the long it is given.
     */
    private Map<String, Object> buildSyncLogValues( String uuid,
            String message,
            long timestamp )
    {
        Map<String, Object> map = new HashMap<>( 3 );

        map.put( "uuid", uuid );
        map.put( "sync_message_text", message );
        map.put( "sync_message_datetime", timestamp );

        return map;
    }

    protected MessageDbStore( SQLiteDatabase sqLiteDatabase )
    {
        super( sqLiteDatabase );
    }

    @Override
    protected Class getEntityClass( )
    {
        return SyncLogMessage.class;
    }

    @Override
    protected Map<String, Object> getValues( SyncLogMessage object )
    {
        // The uuid is always written as null, so message rows carry no uuid from this method.
        return buildSyncLogValues( null, object.getMessage( ), object.getTimestamp( ) );
    }

    /**
     * Returns an open cursor over every row. The caller is responsible for closing it.
     */
    public Cursor getMessagesCursor( )
    {
        return createQueryBuilder( ).query( getDatabase( ), getColumns( ), null, null, getGroupBy( ), getHaving( ), getOrderBy( )
        );
    }

    @Override
    public String getTableName( )
    {
        // This is the same name FaDataStores.getStoreForModel maps to this store.
        return "SyncMessage";
    }
}
