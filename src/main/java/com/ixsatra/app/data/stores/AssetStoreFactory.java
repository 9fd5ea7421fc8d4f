/*
 * Returns the Asset data store. A true flag gives a new AssetJsonStore built over FAApplication's
 * pending sync data; false gives the assetStore field of the FaDataStores singleton.
 */
package com.ixsatra.app.data.stores;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IAssetDataStore;
import com.ixsatra.app.data.json.stores.AssetJsonStore;
import com.ixsatra.app.data.models.Asset;

/**
 * Factory method for getting the real or JSON version of AssetDataStore
 */
public class AssetStoreFactory {

    public static IAssetDataStore<Asset> createAssetStore(boolean loadJsonOverrides) {
        IAssetDataStore<Asset> store;
        if (loadJsonOverrides) {
            // A fresh instance is made on every true call, and whatever getPendingSyncData returns
            // is handed over unchecked.
            store = new AssetJsonStore(FAApplication.getPendingSyncData());
        } else {
            store = FaDataStores.getInstance().assetStore;
        }
        return store;
    }
}
