/*
 * Combines a local running flag with the heartbeat state stored in AppSettings. The core counts as
 * active only while it runs and the stored state is not heartbeat.
 */
package com.tm.remote;

import com.tm.o.prefs.AppSettings;

/**
 * Whether the core runs, and whether the server switched it to heartbeats only.
 */
public class RemoteState {

    public enum RemoteStatus {
        ACTIVE,
        HEARTBEAT
    }

    /**
     * volatile, so a flag set on one thread is seen by isActive on another.
     */
    private volatile boolean running;

    public void setRunning(boolean running) {
        this.running = running;
    }

    public RemoteStatus getStatus() {
        // Reads AppSettings on every call, so a stored change takes effect at once.
        return AppSettings.getHeartBeatState() ? RemoteStatus.HEARTBEAT : RemoteStatus.ACTIVE;
    }

    public boolean isActive() {
        return running && getStatus() == RemoteStatus.ACTIVE;
    }
}
