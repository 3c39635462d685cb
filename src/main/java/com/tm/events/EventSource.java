/*
 * Lifecycle contract for every monitor that RoObserver and Monitor start and stop together.
 */
package com.tm.events;

/**
 * A source of events: listeners are added, then start() turns the source on and stop() off.
 */
public interface EventSource<L> {
    void addListener(L listener);

    void removeListener(L listener);

    void start();

    void stop();
}
