/*
 * Keeps a bounded list of recent signal levels for one source, newest last, and tells whether that
 * source is used for a given network class.
 */
package com.tm.radio;

import com.tm.network.NetworkType.NetworkClass;

import java.util.ArrayList;
import java.util.List;

/**
 * The latest signal levels of one source. The signal-strength history (legacy true) is the source
 * of record for 2G and 3G, the cell-info history for 4G and 5G.
 */
public class SignalHistory {

    public static final int CAPACITY = 100;

    public final boolean legacy;
    public final String name;
    public final List<Integer> levels = new ArrayList<>();

    public SignalHistory(boolean legacy, String name) {
        this.legacy = legacy;
        this.name = name;
    }

    public boolean handles(NetworkClass networkClass) {
        switch (networkClass) {
            case CLASS_2G:
            case CLASS_3G:
                return legacy;
            case CLASS_4G:
            case CLASS_5G:
                return !legacy;
            default:
                // CLASS_UNKNOWN belongs to neither source.
                return false;
        }
    }

    /**
     * Keeps the newest CAPACITY levels.
     */
    public synchronized void addLevel(int level) {
        // Example: with 100 levels held, adding one removes the oldest at index 0, so 100 remain.
        if (levels.size() == CAPACITY) {
            levels.remove(0);
        }
        levels.add(level);
    }
}
