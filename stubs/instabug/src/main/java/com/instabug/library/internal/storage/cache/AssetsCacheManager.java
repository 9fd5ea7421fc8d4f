package com.instabug.library.internal.storage.cache;

import android.content.Context;

import com.instabug.library.model.AssetEntity;
import com.instabug.library.util.threading.PoolProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Stand-in for the bug-reporting SDK's core: downloads an asset into its cache directory, off the caller's thread. */
public class AssetsCacheManager {
    public interface OnDownloadFinished {
        void onSuccess(AssetEntity asset);

        void onFailed(Throwable throwable);
    }

    public static AssetEntity createEmptyEntity(Context context, String url) {
        return new AssetEntity(url, new File(context.getCacheDir(), "instabug_assets/" + Integer.toHexString(url.hashCode())));
    }

    public static void getAssetEntity(AssetEntity asset, OnDownloadFinished callback) {
        PoolProvider.postIOTask(() -> {
            if (asset.getFile().exists()) {
                callback.onSuccess(asset);
                return;
            }
            asset.getFile().getParentFile().mkdirs();
            try (InputStream in = new URL(asset.getUrl()).openStream(); OutputStream out = new FileOutputStream(asset.getFile())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                callback.onSuccess(asset);
            } catch (Exception e) {
                callback.onFailed(e);
            }
        });
    }
}
