/*
 * Accumulates the count and the extremes of the levels each CellSignal reports, and renders them
 * as JSON text. Both methods lock the instance, so concurrent adds and a summary never interleave.
 */
package com.tm.signal;

import com.tm.json.JsonMessage;
import com.tm.v.signal.CellSignal;

/**
 * The signal levels reported during a call: how many, the lowest and the highest.
 */
public class SignalState {

    public int count;
    /**
     * The fields start at opposite extremes so the first add sets both, e.g. a first level of -90
     * makes min and max -90.
     */
    public int min = Integer.MAX_VALUE;
    public int max = Integer.MIN_VALUE;

    public synchronized void add(CellSignal signal) {
        final int level = signal.getSignalLevel();
        count++;
        min = Math.min(min, level);
        max = Math.max(max, level);
    }

    /**
     * n{count}, and min{} max{} once a level was reported.
     */
    public synchronized String getSummary() {
        final JsonMessage message = new JsonMessage().put("n", count);
        // Without a level, min and max still hold their sentinels, so they are left out.
        if (count > 0) {
            message.put("min", min).put("max", max);
        }
        return message.toString();
    }
}
