/*
 * Caches typefaces loaded from the app's assets in one shared instance, keyed by asset path.
 * loadTypeface checks getCached first and reads the asset only on a miss, then stores the result
 * through cacheTypeface. Entries hold weak references, so a typeface no longer used elsewhere can
 * be collected; the next lookup then gets null and loads it again.
 */
package com.ixsatra.app.widgets;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

// Singleton class that caches typeface objects
public class FontLoader {
    private Map<String, WeakReference<Typeface>> cache;

    private static FontLoader instance = new FontLoader();

    private FontLoader() {
        cache = new WeakHashMap<String, WeakReference<Typeface>>();
    }

    public Typeface loadTypeface(Context context, String fontName) {
        Typeface f = getCached(fontName);
        if(f == null) {
            try {
                f = Typeface.createFromAsset(context.getAssets(), fontName);
                cacheTypeface(fontName, f);
            } catch (RuntimeException ex) {
                // Any failure from the asset load is rethrown, wrapped with a fixed message.
                throw new RuntimeException("Error loading font", ex);
            }
        }
        return f;
    }

    public void cacheTypeface(String fontName, Typeface f) {
        WeakReference<Typeface> spanRef = cache.get(fontName);
        if(spanRef == null || spanRef.get() == null) {
            WeakReference<Typeface> newSpanRef = new WeakReference<Typeface>(f);
            cache.put(fontName, newSpanRef);
        }
    }

    public Typeface getCached(String fontName) {
        WeakReference<Typeface> ref = cache.get(fontName);
        if(ref != null) {
            return ref.get();
        } else {
            return null;
        }
    }
    public static FontLoader getInstance() { return instance; }
}
