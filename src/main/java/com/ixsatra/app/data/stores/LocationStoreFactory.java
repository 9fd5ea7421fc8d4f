package com.ixsatra.app.data.stores;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.ILocationDataStore;
import com.ixsatra.app.data.json.stores.LocationJsonStore;
import com.ixsatra.app.data.models.Location;

/**
 * Factory method for getting the real or JSON version of LocationStore
 */
public class LocationStoreFactory {

    /**
     * With overrides on, each call builds a new LocationJsonStore from pending sync data;
     * otherwise returns the shared database location store from FaDataStores.
     */
    public static ILocationDataStore<Location> createLocationStore(boolean loadJsonOverrides) {
        ILocationDataStore<Location> store;
        if (loadJsonOverrides) {
            store = new LocationJsonStore(FAApplication.getPendingSyncData());
        } else {
            store = FaDataStores.getInstance().locationStore;
        }
        return store;
    }
}
