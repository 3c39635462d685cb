/*
 * Records the timestamps of the CellSignal reports it receives, keeping the first and the latest,
 * and renders them as a JSON summary; both methods lock the instance.
 */
package com.tm.signal;

import com.tm.json.JsonMessage;
import com.tm.v.signal.CellSignal;

/**
 * When the signal was reported after a call: how many reports, the first and the last.
 */
public class SignalTiming {

    public int count;
    /**
     * -1 until the first add.
     */
    public long first = -1;
    public long last = -1;

    public synchronized void add(CellSignal signal) {
        // count is raised in the same test, so only the first add sets first, and later adds only
        // move last.
        if (count++ == 0) {
            first = signal.getTimestamp();
        }
        last = signal.getTimestamp();
    }

    /**
     * n{count}, and first{} last{} once a signal was reported.
     */
    public synchronized String getSummary() {
        final JsonMessage message = new JsonMessage().put("n", count);
        if (count > 0) {
            message.putDate("first", first).putDate("last", last);
        }
        return message.toString();
    }
}
