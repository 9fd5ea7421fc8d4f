package com.instabug.library.core.eventbus;

import com.instabug.library.tracking.ActivityLifeCycleEvent;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import unnamed.yb0;

/** Stand-in for the bug-reporting SDK's core: hands the current activity's lifecycle events on. */
public class CurrentActivityLifeCycleEventBus {
    private static final CurrentActivityLifeCycleEventBus instance = new CurrentActivityLifeCycleEventBus();
    private final CopyOnWriteArrayList<Consumer<ActivityLifeCycleEvent>> subscribers = new CopyOnWriteArrayList<>();

    public static CurrentActivityLifeCycleEventBus getInstance() {
        return instance;
    }

    public static CurrentActivityLifeCycleEventBus d() {
        return instance;
    }

    public yb0 subscribe(Consumer<ActivityLifeCycleEvent> subscriber) {
        subscribers.add(subscriber);
        return () -> subscribers.remove(subscriber);
    }

    public yb0 c(Consumer<ActivityLifeCycleEvent> subscriber) {
        return subscribe(subscriber);
    }

    public void post(ActivityLifeCycleEvent event) {
        for (Consumer<ActivityLifeCycleEvent> subscriber : subscribers) {
            subscriber.accept(event);
        }
    }
}
