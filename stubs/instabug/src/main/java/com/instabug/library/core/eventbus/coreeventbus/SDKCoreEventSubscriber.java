package com.instabug.library.core.eventbus.coreeventbus;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import unnamed.yb0;

/** Stand-in for the bug-reporting SDK's core: subscription to the core's events. */
public class SDKCoreEventSubscriber {
    private static final CopyOnWriteArrayList<Consumer<SDKCoreEvent>> subscribers = new CopyOnWriteArrayList<>();

    public static yb0 subscribe(Consumer<SDKCoreEvent> subscriber) {
        subscribers.add(subscriber);
        return () -> subscribers.remove(subscriber);
    }

    public static yb0 a(Consumer<SDKCoreEvent> subscriber) {
        return subscribe(subscriber);
    }

    public static void post(SDKCoreEvent event) {
        for (Consumer<SDKCoreEvent> subscriber : subscribers) {
            subscriber.accept(event);
        }
    }
}
