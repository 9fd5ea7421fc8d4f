/*
 * Contract for a registry of OnNetworkTraceListener callbacks: add, remove and list the registered
 * listeners.
 */
package com.instabug.apm.handler.attributes;

import com.instabug.apm.attributes.listeners.OnNetworkTraceListener;

import java.util.List;

public interface NetworkTraceListenerRegistry {

    List getListeners();

    void addListener(OnNetworkTraceListener listener);

    void removeListener(OnNetworkTraceListener listener);
}
