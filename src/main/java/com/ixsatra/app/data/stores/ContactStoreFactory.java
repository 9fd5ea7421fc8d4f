/*
 * Returns the Contact data store. A true flag builds a new ContactJsonStore over FAApplication's
 * pending sync data; false returns the contactStore field of the FaDataStores singleton instance.
 */
package com.ixsatra.app.data.stores;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.json.stores.ContactJsonStore;
import com.ixsatra.app.data.models.Contact;

/**
 * Factory method for getting the real or JSON version of the ContactStore
 */
public class ContactStoreFactory {

    public static IDataStore<Contact> createContactStore(boolean loadJsonOverrides) {
        IDataStore<Contact> store;
        if (loadJsonOverrides) {
            // A separate store is built for each true call, and the pending data is passed in as
            // returned, with no null check.
            store = new ContactJsonStore(FAApplication.getPendingSyncData());
        } else {
            store = FaDataStores.getInstance().contactStore;
        }
        return store;
    }
}
