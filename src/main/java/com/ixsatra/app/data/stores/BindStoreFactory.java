/*
 * Returns the Bind data store. With the flag set it wraps FAApplication's pending sync data in a
 * new BindJsonStore; without it, it returns the bindStore field held by the FaDataStores
 * singleton.
 */
package com.ixsatra.app.data.stores;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IBindDataStore;
import com.ixsatra.app.data.json.stores.BindJsonStore;
import com.ixsatra.app.data.models.Bind;

/**
 * Factory method for getting the real or JSON version of BindDataStore
 */
public class BindStoreFactory {

    public static IBindDataStore<Bind> createBindStore(boolean loadJsonOverrides) {
        IBindDataStore<Bind> store;
        if (loadJsonOverrides) {
            // No caching here: each true call builds its own store from the current pending data.
            store = new BindJsonStore(FAApplication.getPendingSyncData());
        } else {
            store = FaDataStores.getInstance().bindStore;
        }
        return store;
    }
}
