/*
 * Runs on the main thread after a download succeeds, storing the asset file's absolute path on the
 * feature item and redrawing the adapter's list.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import com.instabug.library.model.AssetEntity;
import com.instabug.library.util.InstabugSDKLogger;

class AssetDownloadRunnable implements Runnable {
    final AssetDownloadCallback callback;
    final AssetEntity asset;

    AssetDownloadRunnable(AssetDownloadCallback callback, AssetEntity asset) {
        this.callback = callback;
        this.asset = asset;
    }

    @Override
    public void run() {
        // The path is stored even when the file does not exist; that case is only logged, and the
        // list still refreshes.
        callback.feature.setLocalPath(asset.getFile().getAbsolutePath());
        if (!asset.getFile().exists()) {
            InstabugSDKLogger.logError("IBG-FR", "Asset Entity downloading got FileNotFoundException error");
        }

        callback.adapter.notifyDataSetChanged();
    }
}
