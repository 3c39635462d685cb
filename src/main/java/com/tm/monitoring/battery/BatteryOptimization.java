/*
 * Maps the app's battery-optimization state to the integer code that is reported, with -1 for
 * unknown.
 */
package com.tm.monitoring.battery;

/**
 * Battery optimization of this app: on, off, or not known.
 */
public enum BatteryOptimization {
    UNKNOWN(-1),
    INACTIVE(0),
    ACTIVE(1);

    private final int code;

    BatteryOptimization(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
