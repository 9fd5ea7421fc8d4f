package com.instabug.library.internal.storage.cache;

import com.instabug.library.model.AssetEntity;

/**
 * Stand-in for the bug-reporting SDK's core: its assets cache, here only the answer to a download
 * (the stand-in's feature requests hold no assets to download).
 */
public class AssetsCacheManager {
    public interface OnDownloadFinished {
        void onSuccess(AssetEntity asset);

        void onFailed(Throwable throwable);
    }
}
