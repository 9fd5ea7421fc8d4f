package com.ixsatra.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Collection helpers (written for this build from their callers).
 */
public class DataUtils {

    /**
     * Swaps keys and values. Where two keys share a value, the later one wins.
     */
    public static <K, V> Map<V, K> invertMap(Map<K, V> map) {
        Map<V, K> inverted = new HashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            inverted.put(entry.getValue(), entry.getKey());
        }
        return inverted;
    }
}
