/*
 * Returns the TaskGroup data store. With the flag set it builds a new TaskGroupJsonStore from
 * FAApplication's pending sync data; otherwise it returns the taskGroupStore field of the
 * FaDataStores singleton.
 */
package com.ixsatra.app.data.stores;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.ITaskGroupDataStore;
import com.ixsatra.app.data.json.stores.TaskGroupJsonStore;
import com.ixsatra.app.data.models.TaskGroup;

/**
 * Factory method for getting the real or JSON version of the TaskGroupStore
 */
public class TaskGroupStoreFactory {

    public static ITaskGroupDataStore<TaskGroup> createTaskGroupStore(boolean loadJsonOverrides) {
        ITaskGroupDataStore<TaskGroup> store;
        if (loadJsonOverrides) {
            // Each true call gets its own new store; the pending data is passed through without a
            // null check.
            store = new TaskGroupJsonStore(FAApplication.getPendingSyncData());
        } else {
            store = FaDataStores.getInstance().taskGroupStore;
        }
        return store;
    }
}
