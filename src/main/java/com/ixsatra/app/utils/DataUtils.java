package com.ixsatra.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Map helpers for the sync code.
 */
public class DataUtils {

    /**
     * Returns a map from each value to its key; when two keys share a value, the last one read
     * wins.
     */
    public static <K, V> Map<V, K> invertMap(Map<K, V> map) {
        Map<V, K> inverted = new HashMap<>(map.size());
        for (Map.Entry<K, V> entry : map.entrySet()) {
            inverted.put(entry.getValue(), entry.getKey());
        }
        return inverted;
    }
}
