/*
 * Holds one store for each table, all built over the same SQLiteDatabase, in a lazily created
 * process-wide instance. Stores reach their peers through getInstance, which is how cross-table
 * checks such as customer and location deletion are done. It also offers whole-database
 * operations: rewriting owner ids across seven stores, emptying all seventeen stores along with
 * SyncMap, mapping model names to stores, and saving a generic model through the store that
 * matches its class.
 */
package com.ixsatra.app.data.db.stores;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.utils.SyncMap;

public class FaDataStores
{
    /**
     * Set on the first call to getOrCreate, and returned unchanged from then on.
     */
    private static FaDataStores instance;

    public static FaDataStores getInstance( )
    {
        // The database comes from FAApplication, so callers do not need a handle of their own.
        return getOrCreate( FAApplication.getDatabase( ) );
    }

    /**
     * The database argument is used only when no instance exists yet. Later calls return the
     * existing instance whatever database they pass.
     */
    public static FaDataStores getOrCreate( SQLiteDatabase database )
    {
        if( instance == null )
            instance = new FaDataStores( database );

        return instance;
    }

    /**
     * Replaces the owner value oldUuid with newUuid in the contact, customer, job, location, item,
     * task and asset stores. The other ten stores are not touched.
     */
    public void propagateUuid( String oldUuid, String newUuid )
    {
        this.contactStore.updateOwner( oldUuid, newUuid );
        this.customerStore.updateOwner( oldUuid, newUuid );
        this.jobStore.updateOwner( oldUuid, newUuid );
        this.locationStore.updateOwner( oldUuid, newUuid );
        this.itemStore.updateOwner( oldUuid, newUuid );
        this.taskStore.updateOwner( oldUuid, newUuid );
        this.assetStore.updateOwner( oldUuid, newUuid );
    }

    public final MessageDbStore messageStore;
    public final CicoDbStore timeEntryStore;
    public final AssetDbStore assetStore;
    public final AssociateDbStore associateStore;
    public final AccomplishedDbStore accomplishedStore;
    public final BindDbStore bindStore;
    public final ContactDbStore contactStore;
    public final CustomerDbStore customerStore;
    public final JobDbStore jobStore;
    public final LocationDbStore locationStore;
    public final ItemDbStore itemStore;
    public final TaskDbStore taskStore;
    public final TaskGroupDbStore taskGroupStore;
    public final UserDbStore userStore;
    public final TimeSlotDbStore timeSlotStore;
    public final UnavailableTimeTypeDbStore unavailableTimeTypeStore;
    public final UnavailableTimeDbStore unavailableTimeStore;

    /**
     * The constructor is public, so a caller can also build an instance that is not the shared
     * one.
     */
    public FaDataStores( SQLiteDatabase database )
    {
        messageStore = new MessageDbStore( database );
        timeEntryStore = new CicoDbStore( database );
        assetStore = new AssetDbStore( database );
        associateStore = new AssociateDbStore( database );
        accomplishedStore = new AccomplishedDbStore( database );
        bindStore = new BindDbStore( database );
        contactStore = new ContactDbStore( database );
        customerStore = new CustomerDbStore( database );
        jobStore = new JobDbStore( database );
        locationStore = new LocationDbStore( database );
        itemStore = new ItemDbStore( database );
        taskStore = new TaskDbStore( database );
        taskGroupStore = new TaskGroupDbStore( database );
        userStore = new UserDbStore( database );
        timeSlotStore = new TimeSlotDbStore( database );
        unavailableTimeTypeStore = new UnavailableTimeTypeDbStore( database );
        unavailableTimeStore = new UnavailableTimeDbStore( database );
    }

    /**
     * Empties all seventeen stores. Associate and Bind rows, which hold product_ref values, are
     * cleared before the item store, and contacts and locations before customers.
     */
    public void resetAll( )
    {
        associateStore.deleteAll( );
        bindStore.deleteAll( );
        itemStore.deleteAll( );
        taskGroupStore.deleteAll( );
        taskStore.deleteAll( );
        accomplishedStore.deleteAll( );
        jobStore.deleteAll( );
        assetStore.deleteAll( );
        contactStore.deleteAll( );
        locationStore.deleteAll( );
        customerStore.deleteAll( );
        userStore.deleteAll( );
        timeSlotStore.deleteAll( );
        messageStore.deleteAll( );
        timeEntryStore.deleteAll( );
        unavailableTimeTypeStore.deleteAll( );
        unavailableTimeStore.deleteAll( );

        // SyncMap is cleared last, so no sync entries remain for the rows just deleted.
        SyncMap.deleteAll( );
    }

    /**
     * Maps a model name to its store, and some names differ from the store's own name: "Activity"
     * gives jobStore, "Product" gives itemStore, and "Slot" gives timeSlotStore. Matching is
     * case-sensitive, an unknown name returns null that callers must check, and a null name makes
     * the string switch throw NullPointerException.
     */
    public BaseDbStore<? extends Model> getStoreForModel( String modelName )
    {
        switch( modelName )
        {
            case "Accomplished":
                return accomplishedStore;
            case "Associate":
                return associateStore;
            case "Activity":
                return jobStore;
            case "Asset":
                return assetStore;
            case "Bind":
                return bindStore;
            case "Contact":
                return contactStore;
            case "Customer":
                return customerStore;
            case "Location":
                return locationStore;
            case "Product":
                return itemStore;
            case "SyncMessage":
                return messageStore;
            case "Slot":
                return timeSlotStore;
            case "Task":
                return taskStore;
            case "TaskGroup":
                return taskGroupStore;
            case "TimeEntry":
                return timeEntryStore;
            case "UnavailableTime":
                return unavailableTimeStore;
            case "UnavailableTimeType":
                return unavailableTimeTypeStore;
            case "User":
                return userStore;
            default:
                return null;
        }
    }

    /**
     * Saves only Accomplished and Asset models, each through its own store. Any other type is
     * logged at debug level and not written. A null model falls through to the log branch and
     * throws there, because getClass is called on it.
     */
    public void updateModel(Model model)
    {
        if (model instanceof Accomplished)
            accomplishedStore.save((Accomplished) model);
        else if (model instanceof Asset)
            assetStore.save((Asset) model);
        else
            Log.d("FaDataStores", "Can't update unknown class " + model.getClass().getSimpleName());
    }
}
