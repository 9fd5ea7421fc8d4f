package com.instabug.library.core.eventbus;

import com.instabug.library.tracking.ActivityLifeCycleEvent;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import io.reactivex.rxjava3.disposables.Disposable;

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

    public Disposable subscribe(Consumer<ActivityLifeCycleEvent> subscriber) {
        subscribers.add(subscriber);
        return Disposable.fromAction(() -> subscribers.remove(subscriber));
    }

    public Disposable c(Consumer<ActivityLifeCycleEvent> subscriber) {
        return subscribe(subscriber);
    }

    public void post(ActivityLifeCycleEvent event) {
        for (Consumer<ActivityLifeCycleEvent> subscriber : subscribers) {
            subscriber.accept(event);
        }
    }
}
