/*
 * Returns the Customer data store. With the flag set it builds a new CustomerJsonStore from
 * FAApplication's pending sync data; otherwise it returns the customerStore field of the
 * FaDataStores singleton.
 */
package com.ixsatra.app.data.stores;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.json.stores.CustomerJsonStore;
import com.ixsatra.app.data.models.Customer;

/**
 * Factory method for getting a JSON or database customer datastore
 */
public class CustomerStoreFactory {

    public static IDataStore<Customer> createCustomerStore(boolean loadJsonOverrides) {
        IDataStore<Customer> store;
        if (loadJsonOverrides) {
            // Every true call constructs a new store, and the pending data is not checked for null
            // before it is handed over.
            store = new CustomerJsonStore(FAApplication.getPendingSyncData());
        } else {
            store = FaDataStores.getInstance().customerStore;
        }
        return store;
    }
}
