/*
 * Receives the outcome of one asset download for a feature item. On success it hands the asset to
 * a runnable posted to the main thread; on failure it only logs the error.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import com.instabug.featuresrequest.models.FeatureItem;
import com.instabug.library.internal.storage.cache.AssetsCacheManager;
import com.instabug.library.model.AssetEntity;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

class AssetDownloadCallback implements AssetsCacheManager.OnDownloadFinished {
    final FeatureDetailsAdapter adapter;
    final FeatureItem feature;

    AssetDownloadCallback(FeatureDetailsAdapter adapter, FeatureItem feature) {
        this.adapter = adapter;
        this.feature = feature;
    }

    @Override
    public void onSuccess(final AssetEntity asset) {
        // The path update and adapter refresh run in AssetDownloadRunnable on the main thread,
        // where Android adapter notifications belong.
        PoolProvider.postMainThreadTask(new AssetDownloadRunnable(this, asset));
    }

    @Override
    public void onFailed(Throwable t) {
        InstabugSDKLogger.logError("IBG-FR", "Asset Entity downloading got error", t);
    }
}
