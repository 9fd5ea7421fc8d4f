/*
 * Returns the Job data store. One JobJsonStore is reused across calls for as long as the MD5 of
 * the pending sync data's JSON text stays the same; otherwise, or when no pending data exists, the
 * FaDataStores singleton's jobStore is returned. The two static fields form the cache and are
 * always written together.
 */
package com.ixsatra.app.data.stores;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.json.stores.JobJsonStore;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.utils.MD5Util;

import org.json.JSONArray;

/**
 * Factory method for getting a JSON or database job datastore
 */
public class JobStoreFactory {

    /**
     * The last JSON store built; it is returned again while its source hash still matches.
     */
    private static JobJsonStore cachedStore;
    /**
     * The MD5 of the pending data's toString() taken when cachedStore was built; null until the
     * first JSON store is made.
     */
    private static String cachedHash;

    public static IDataStore<Job> createJobStore(boolean loadJsonOverrides) {
        IDataStore<Job> store;
        // A true flag alone is not enough: when the pending data is null, the database store is
        // returned instead of a JSON store.
        if (loadJsonOverrides && FAApplication.getPendingSyncData() != null) {
            JSONArray pendingSyncData = FAApplication.getPendingSyncData();

            // don't recreate the store if it hasn't changed
            String hash = MD5Util.md5(pendingSyncData.toString());
            // The store is rebuilt on first use or whenever the JSON text differs. For example,
            // adding one element to the array changes the string and so the hash, and the next
            // call builds a new store; identical text keeps the old instance.
            if(cachedStore == null || cachedHash == null || !cachedHash.equals(hash)) {
                cachedStore = new JobJsonStore(pendingSyncData);
                cachedHash = hash;
            }

            store = cachedStore;
        } else {
            // The database path leaves the cache untouched, so a later JSON call can still reuse
            // the earlier cached store.
            store = FaDataStores.getInstance().jobStore;
        }
        return store;
    }
}
