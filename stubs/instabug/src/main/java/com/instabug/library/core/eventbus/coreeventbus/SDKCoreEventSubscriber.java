package com.instabug.library.core.eventbus.coreeventbus;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import io.reactivex.rxjava3.disposables.Disposable;

/** Stand-in for the bug-reporting SDK's core: subscription to the core's events. */
public class SDKCoreEventSubscriber {
    private static final CopyOnWriteArrayList<Consumer<SDKCoreEvent>> subscribers = new CopyOnWriteArrayList<>();

    public static Disposable subscribe(Consumer<SDKCoreEvent> subscriber) {
        subscribers.add(subscriber);
        return Disposable.fromAction(() -> subscribers.remove(subscriber));
    }

    public static Disposable a(Consumer<SDKCoreEvent> subscriber) {
        return subscribe(subscriber);
    }

    public static void post(SDKCoreEvent event) {
        for (Consumer<SDKCoreEvent> subscriber : subscribers) {
            subscriber.accept(event);
        }
    }
}
