/*
 * Keeps a list of listeners for an event source; subclasses walk getListeners to dispatch events.
 */
package com.tm.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseEventSource<L> implements EventSource<L> {

    public String tag = "";
    /**
     * Copy-on-write, so dispatch loops see a snapshot and listeners may add or remove themselves
     * during a callback.
     */
    private final List<L> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(L listener) {
        // A listener that is already present (by equals) is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    public List<L> getListeners() {
        return listeners;
    }
}
