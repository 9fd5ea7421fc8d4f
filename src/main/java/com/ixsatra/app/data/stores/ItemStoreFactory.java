/*
 * Returns the Item data store. A true flag builds a new ItemJsonStore over FAApplication's pending
 * sync data; false returns the itemStore field of the FaDataStores singleton.
 */
package com.ixsatra.app.data.stores;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.json.stores.ItemJsonStore;
import com.ixsatra.app.data.models.Item;

/**
 * Factory method for getting the real or JSON version of the ItemStore
 */
public class ItemStoreFactory {

    public static IDataStore<Item> createItemStore(boolean loadJsonOverrides) {
        IDataStore<Item> store;
        if (loadJsonOverrides) {
            // A new store is made on each true call; the pending data goes in unchecked and no
            // instance is kept.
            store = new ItemJsonStore(FAApplication.getPendingSyncData());
        } else {
            store = FaDataStores.getInstance().itemStore;
        }
        return store;
    }
}
