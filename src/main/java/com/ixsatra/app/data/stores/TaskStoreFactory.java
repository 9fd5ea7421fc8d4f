/*
 * Returns the Task data store. A true flag builds a new TaskJsonStore over FAApplication's pending
 * sync data; false returns the taskStore field of the FaDataStores singleton.
 */
package com.ixsatra.app.data.stores;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.json.stores.TaskJsonStore;
import com.ixsatra.app.data.models.Task;

/**
 * Factory method for getting the real or JSON version of the TaskStore
 */
public class TaskStoreFactory {

    public static IDataStore<Task> createTaskStore(boolean loadJsonOverrides) {
        IDataStore<Task> store;
        if (loadJsonOverrides) {
            // A store is built fresh for every true call, from the pending data exactly as
            // returned.
            store = new TaskJsonStore(FAApplication.getPendingSyncData());
        } else {
            store = FaDataStores.getInstance().taskStore;
        }
        return store;
    }
}
