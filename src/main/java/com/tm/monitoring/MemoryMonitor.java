/*
 * Keeps release callbacks and runs all of them, in registration order, on every trim call.
 */
package com.tm.monitoring;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Releases the caches registered with it when the system asks the service to trim memory.
 */
public class MemoryMonitor {

    private final List<Runnable> caches = new CopyOnWriteArrayList<>();

    public void addCache(Runnable release) {
        caches.add(release);
    }

    public void trim() {
        // An exception from one callback stops the callbacks after it.
        for (Runnable release : caches) {
            release.run();
        }
    }
}
