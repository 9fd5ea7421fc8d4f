package com.instabug.apm.attributes.listeners;

import com.instabug.apm.model.APMNetworkLog;

import java.util.Map;

/** Stand-in for the bug-reporting SDK's core: gives extra attributes for a recorded network trace. */
public interface OnNetworkTraceListener {
    Map<String, String> addAttributesOnFinish(APMNetworkLog networkLog);
}
