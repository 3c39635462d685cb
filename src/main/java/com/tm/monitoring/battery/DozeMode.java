/*
 * Maps the device-idle state to the integer code that is reported, with -1 for unknown.
 */
package com.tm.monitoring.battery;

/**
 * Doze (device idle): on, off, or not known.
 */
public enum DozeMode {
    UNKNOWN(-1),
    INACTIVE(0),
    ACTIVE(1);

    private final int code;

    DozeMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
