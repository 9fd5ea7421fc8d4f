/*
 * Returns the User data store. With the flag set it builds a new UserJsonStore over
 * FAApplication's pending sync data; without it, it returns the userStore field of the
 * FaDataStores singleton.
 */
package com.ixsatra.app.data.stores;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.json.stores.UserJsonStore;
import com.ixsatra.app.data.models.User;

/**
 * Factory method for getting a JSON or database user datastore
 */
public class UserStoreFactory {

    public static IDataStore<User> createUserStore(boolean loadJsonOverrides) {
        IDataStore<User> store;
        if (loadJsonOverrides) {
            // Every true call constructs a new store and passes the pending data on without a null
            // check.
            store = new UserJsonStore(FAApplication.getPendingSyncData());
        } else {
            store = FaDataStores.getInstance().userStore;
        }
        return store;
    }
}
