/*
 * Returns the data store for Accomplished records. When the flag is set it builds a new
 * AccomplishedJsonStore over FAApplication's pending sync data; otherwise it hands back the
 * accomplishedStore field of the FaDataStores singleton.
 */
package com.ixsatra.app.data.stores;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.json.stores.AccomplishedJsonStore;
import com.ixsatra.app.data.models.Accomplished;

/**
 * Factory method for getting the real or JSON version of the AccomplishedStore
 */
public class AccomplishedStoreFactory {

    public static IAccomplishedDataStore<Accomplished> createAccomplishedStore(boolean loadJsonOverrides) {
        IAccomplishedDataStore<Accomplished> store;
        if (loadJsonOverrides) {
            // Each call with true builds a new store, so no instance is reused between calls, and
            // the pending data is passed on without a null check.
            store = new AccomplishedJsonStore(FAApplication.getPendingSyncData());
        } else {
            store = FaDataStores.getInstance().accomplishedStore;
        }
        return store;
    }
}
