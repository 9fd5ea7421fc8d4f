package com.instabug.featuresrequest.eventbus;

import com.instabug.featuresrequest.models.FeatureRequest;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Stand-in for the bug-reporting SDK's core: tells the open lists that a feature request changed. */
public class FeatureEventBus {
    private static final FeatureEventBus instance = new FeatureEventBus();
    private final CopyOnWriteArrayList<Consumer<FeatureRequest>> subscribers = new CopyOnWriteArrayList<>();

    public static FeatureEventBus getInstance() {
        return instance;
    }

    public void subscribe(Consumer<FeatureRequest> subscriber) {
        subscribers.add(subscriber);
    }

    public void unsubscribe(Consumer<FeatureRequest> subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(FeatureRequest feature) {
        for (Consumer<FeatureRequest> subscriber : subscribers) subscriber.accept(feature);
    }
}
