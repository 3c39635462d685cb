/*
 * Buffers diagnostic lines in one static list, each prefixed with its category. flush writes all
 * of them as warnings and empties the list. Both sides lock the list, so a log call made during a
 * flush waits for it to finish.
 */
package com.tm.storage;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Diagnostics for the integrating app: messages are kept until flush writes them to the log.
 */
public class Diagnostics {

    private static final List<String> pending = new ArrayList<>();

    public static class DiagnosticsLogger {

        public enum LogCategory {
            ERROR,
            CONFIGURATION
        }

        public static void log(LogCategory category, String message) {
            synchronized (pending) {
                // Example: ERROR with "bad key" is kept as "ERROR: bad key".
                pending.add(category + ": " + message);
            }
        }
    }

    public static void flush() {
        synchronized (pending) {
            for (String message : pending) {
                Log.w("NetPerform", message);
            }
            pending.clear();
        }
    }
}
