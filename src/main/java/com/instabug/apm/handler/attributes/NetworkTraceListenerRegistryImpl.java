/*
 * Keeps network trace listeners in a list created on the first add.
 */
package com.instabug.apm.handler.attributes;

import com.instabug.apm.attributes.listeners.OnNetworkTraceListener;

import java.util.ArrayList;
import java.util.List;

public class NetworkTraceListenerRegistryImpl implements NetworkTraceListenerRegistry {

    private List listeners;

    @Override
    public List getListeners() {
        // Returns null until addListener has run once; after that it returns the live list itself,
        // so callers see later changes.
        return listeners;
    }

    @Override
    public void addListener(OnNetworkTraceListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // Duplicates are kept, and removeListener drops one occurrence per call.
        listeners.add(listener);
    }

    @Override
    public void removeListener(OnNetworkTraceListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }
}
