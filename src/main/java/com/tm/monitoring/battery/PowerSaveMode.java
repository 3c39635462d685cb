/*
 * Maps the battery-saver state to the integer code that is reported, with -1 for unknown.
 */
package com.tm.monitoring.battery;

/**
 * Battery saver: on, off, or not known.
 */
public enum PowerSaveMode {
    UNKNOWN(-1),
    INACTIVE(0),
    ACTIVE(1);

    private final int code;

    PowerSaveMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
