/*
 * One place for reading time. now() is wall time, which jumps when the clock is changed.
 * elapsedRealtime and uptime only increase from boot, so they suit measuring intervals.
 */
package com.tm.time;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

/**
 * The SDK's clocks: wall time, elapsed realtime (since boot, deep sleep included) and uptime
 * (since boot, deep sleep excluded), all in milliseconds.
 */
public class Clock {

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public static long uptime() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Whether the app may use the pre-production settings of a production package: only a
     * debuggable build may.
     */
    public static boolean isTimeValid(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
