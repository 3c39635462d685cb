/*
 * Holds the current report mode and the switches of what may be tested and collected. It also
 * builds the timestamped fragment that a test logs before or after it runs.
 */
package com.tm.monitoring;

import com.tm.json.JsonMessage;
import com.tm.v.signal.CellSignal;

/**
 * The report mode of the connection-setup test: the current mode, the switches of what it may
 * test and collect, and the fragments it logs before (PRE) and after (POST) a test.
 */
public class ReportMode {

    public enum ReportModeType {
        PRE,
        POST
    }

    /**
     * This field is volatile so that a mode written on one thread is seen by the static build on
     * another thread. The switches below are plain fields and carry no such guarantee.
     */
    public volatile int mode;
    public boolean autoReportEnabled = false;
    public int autoReportMode = 0;
    public boolean dataCollectionEnabled = true;
    public boolean wifiTestEnabled = true;
    public boolean cellTestEnabled = true;
    public boolean backgroundTestEnabled = true;

    /**
     * One side of a test: pre{ts{..}rm{..}} or post{..}, with the signal of the data cell seen
     * (rosig{..}) when there is one.
     */
    public static JsonMessage build(ReportModeType type, long time, CellSignal cell) {
        // The mode is read from the monitor's shared instance, not from any ReportMode the caller
        // holds, which is why build is static.
        final JsonMessage fragment = new JsonMessage().putDate("ts", time).put("rm", Monitor.getReportMode().mode);
        if (cell != null) {
            // The cell's signal entries are merged into the fragment itself, beside ts and rm,
            // rather than nested under their own key.
            fragment.putAll(cell.toSignalReport());
        }
        // Any type other than PRE, null included, is labelled post.
        return new JsonMessage().put(type == ReportModeType.PRE ? "pre" : "post", fragment);
    }

    public boolean isAutoReportEnabled() {
        return autoReportEnabled;
    }

    public int getAutoReportMode() {
        return autoReportMode;
    }

    public boolean isDataCollectionEnabled() {
        return dataCollectionEnabled;
    }

    public boolean isWifiTestEnabled() {
        return wifiTestEnabled;
    }

    public boolean isCellTestEnabled() {
        return cellTestEnabled;
    }

    public boolean isBackgroundTestEnabled() {
        return backgroundTestEnabled;
    }
}
