package com.instabug.library.core.eventbus.coreeventbus;

/** Stand-in for the bug-reporting SDK's core: an event of the core (type "features", "network", ...). */
public class SDKCoreEvent {
    private final String type;
    private final String value;

    public SDKCoreEvent(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String a() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
