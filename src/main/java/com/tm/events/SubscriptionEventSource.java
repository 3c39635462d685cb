/*
 * Fans one listener list out to per-subscription child sources that a Factory builds. start
 * registers this object with the RoObserver for subscription changes and builds the first
 * children. Each change stops and drops every child, then builds one per active subscription.
 * Listeners live here, so they survive rebuilds and are copied onto each new child.
 */
package com.tm.events;

import com.tm.device.model.SimInfo;
import com.tm.device2.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One child source per active subscription, built again when the subscriptions change.
 */
public class SubscriptionEventSource<L> implements EventSource<L>, SubscriptionListener {

    public interface Factory<L> {
        EventSource<L> create(com.tm.device.network.SimInfo sim);
    }

    private final Factory<L> factory;
    private final RoObserver observer;
    private final List<L> listeners = new CopyOnWriteArrayList<>();
    private final List<EventSource<L>> children = new ArrayList<>();

    public SubscriptionEventSource(Factory<L> factory, RoObserver observer) {
        this.factory = factory;
        this.observer = observer;
    }

    @Override
    public synchronized void addListener(L listener) {
        // Duplicates are ignored, so each child gets a given listener at most once through this
        // path.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            for (EventSource<L> child : children) {
                child.addListener(listener);
            }
        }
    }

    @Override
    public synchronized void removeListener(L listener) {
        listeners.remove(listener);
        for (EventSource<L> child : children) {
            child.removeListener(listener);
        }
    }

    @Override
    public void start() {
        observer.addListener(this);
        onSubscriptionsChanged();
    }

    /**
     * Listeners stay registered here, so a later start rebuilds the children with them.
     */
    @Override
    public synchronized void stop() {
        observer.removeListener(this);
        stopChildren();
    }

    @Override
    public synchronized void onSubscriptionsChanged() {
        // Old children are stopped before new ones start, so a SIM never has two live sources;
        // with no active subscriptions no child remains and no events flow.
        stopChildren();
        for (SimInfo subscription : DeviceInfo.getSubscriptionManager().getActiveSubscriptions()) {
            final EventSource<L> child = factory.create(DeviceInfo.getSimInfo().forSubscription(subscription.getSubscriptionId()));
            // Listeners are attached before start, so the child's first callbacks already reach
            // them.
            for (L listener : listeners) {
                child.addListener(listener);
            }
            child.start();
            children.add(child);
        }
    }

    private void stopChildren() {
        for (EventSource<L> child : children) {
            child.stop();
        }
        children.clear();
    }
}
