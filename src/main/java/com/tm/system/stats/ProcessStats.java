/*
 * Holder for process statistics. Its nested entry pairs a process name with the uid it runs under;
 * both are fixed at construction and exposed as public fields and as getters.
 */
package com.tm.system.stats;

/**
 * Process statistics of the device.
 */
public class ProcessStats {

    /**
     * One process of the statistics: its name and the uid it runs under.
     */
    public static class StatsEntry {

        public final String processName;
        public final int uid;

        public StatsEntry(String processName, int uid) {
            this.processName = processName;
            this.uid = uid;
        }

        public String getProcessName() {
            return processName;
        }

        public int getUid() {
            return uid;
        }
    }
}
