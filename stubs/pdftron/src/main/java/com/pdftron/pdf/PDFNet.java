package com.pdftron.pdf;

import android.content.Context;

import com.pdftron.common.PDFNetException;

/**
 * Stand-in for the PDFTron SDK (not served; a renderer): its start-up, under the names the viewer
 * calls. c(context, resource id, licence key) initialises it; the key is kept as handed in and
 * never accepted (no licence server here), so the stand-in runs as the unlicensed (demo) viewer.
 */
public final class PDFNet {
    private static boolean initialized;
    private static String licenseKey;
    private static boolean diskCaching;
    private static long viewerCacheBytes;

    private PDFNet() {
    }

    public static void c(Context context, int configResId, String key) throws PDFNetException {
        licenseKey = key;
        initialized = true;
    }

    /** Whether a licence key was accepted: never, here. */
    public static boolean hasValidLicense() {
        return false;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setDefaultDiskCachingEnabled(boolean enabled) throws PDFNetException {
        diskCaching = enabled;
    }

    public static void setViewerCache(int maxCacheBytes, boolean onDisk) throws PDFNetException {
        viewerCacheBytes = maxCacheBytes;
    }
}
