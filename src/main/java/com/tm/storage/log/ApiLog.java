package com.tm.storage.log;

import android.os.SystemClock;

import com.tm.settings.ConfigSettings;
import com.tm.json.JsonMessage;
import com.tm.monitoring.Monitor;
import com.tm.storage.FileUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stores API call logs in a file in application storage. The number of stored logs is kept in
 * the preferences.
 */
public class ApiLog {

    /**
     * -1 means the count has not been loaded yet. ensureLoaded replaces it with the stored count.
     */
    public static int                 logCount = -1;
    public static LogPrefs store    = new LogPrefs();
    /**
     * Must be reentrant, because writeLogs calls clear while already holding it.
     */
    public static ReentrantLock                lock  = new ReentrantLock();

    /**
     * Uptime clock, not wall time. The started and ended arguments are expected on this clock.
     */
    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Whether API logging is enabled by the configuration
     *
     * @return {@code true} in case logging is enabled or there is no configuration, otherwise {@code false}
     */
    public static boolean canLog() {
        ConfigSettings settings = Monitor.getConfigSettings();
        // Without a configuration, logging stays on.
        return settings == null || settings.isLoggingEnabled();

    }

    /**
     * Records an api call to the logs
     *
     * @param category Category of the api
     * @param message  Name of the api call
     */
    public static synchronized void recordApiCall(String category, String message, long started) {
        recordApiCall(category, message, null, started, started);
    }

    public static synchronized void recordApiCall(String category, String message, long started, long ended) {
        recordApiCall(category, message, null, started, ended);
    }

    /**
     * Records an api call to the logs
     *
     * @param category Category of the api
     * @param name     Name of the api call
     * @param detail   Detailed data about the api
     */
    public static synchronized void recordApiCall(String category, String name, String detail, long started) {
        recordApiCall(category, name, detail, started, started);
    }

    /**
     * Records an api call to the logs
     *
     * @param category Category of the api
     * @param name     Name of the api call
     * @param detail   Detailed data about the api
     */
    public static synchronized void recordApiCall(String category, String name, String detail, long started, long ended) {
        try {
            if (canLog()) {
                long duration = 0;
                // A start of 0 or less counts as unknown. That case, and an end not after the
                // start, both give duration 0.
                if (ended > started && started > 0) {
                    duration = ended - started;
                }

                long elapsed = 0;
                if (started > 0) {
                    elapsed = now() - started;
                }

                long nowTime = System.currentTimeMillis();
                // Moves wall time back by the time since the start, so the timestamp marks when
                // the call began. Example: 10000 ms since start gives current wall time minus
                // 10000.
                long timestamp = nowTime - elapsed;

                String message = name;
                // The detail is joined to the name with '#'.
                if (detail != null) message = message + "#" + detail;

                ApiEvent event = new ApiEvent(TYPE, timestamp, category, message, duration);
                addEvent(event);
            }
        } catch (Exception e) {
            // Failures are reported and never thrown to the caller.
            Monitor.logException(e);
        }
    }

    /**
     * Writes a log event in the application store. Nothing is written once the log is full
     *
     * @param event The event to store
     */
    public static void addEvent(ApiEvent event) {
        if (null == event) {
            return;
        }

        try {
            lock.lock();
            ensureLoaded();

            // Once 1000 events are stored, new ones are dropped until clear resets the count.
            if(isFull()) return;

            append(event);
        } catch (Exception e) {
            Monitor.logException(e);
        } finally {
            lock.unlock();
        }
    }

    public static void ensureLoaded() {
        if(logCount < 0){
            logCount = store.getLogCount();
        }
    }

    public static void append(ApiEvent event) {
        persist(event);
        store.setLogCount(++logCount);
    }

    public static void clear() {
        try {
            lock.lock();
            logCount = 0;
            store.setLogCount(logCount);
        } catch (Exception e) {
            Monitor.logException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Cap of 1000 events between uploads.
     */
    public static boolean isFull() {
        return logCount >= 1000;
    }

    /**
     * Writes a single event to the store for later processing
     *
     * @param event The event to store
     */
    public static void persist(ApiEvent event) {
        if (null == event) {
            return;
        }

        // write to store
        JsonMessage msg = new JsonMessage();
        event.writeTo(msg);

        byte[] uid = "apilogs".getBytes();
        byte[] data = msg.toString().getBytes();

        byte[] payload = FileUtils.buildRecord(uid, data);
        // A null record from buildRecord is not written.
        if (payload != null) FileUtils.appendToFile(payload, FILENAME);
    }

    /**
     * Write the logs into a messages strings and clear the store. If logging is disabled, the
     * stored logs are discarded.
     *
     * @param msg The message to write to.
     */
    public static void writeLogs(StringBuilder msg) {
        try {
            lock.lock();
            ensureLoaded();

            // With logging disabled, taking the file discards the stored events without sending
            // them.
            if (!canLog() && logCount > 0) {
                FileUtils.takeFile(FILENAME);
                clear();
            } else {
                final HashMap<String, ByteArrayOutputStream> logs = loadLogs();
                // If nothing is stored, the builder is left untouched.
                if (logs == null || logs.isEmpty()) return;

                // The reset happens under the lock after the file was taken, so no append can fall
                // between the two.
                clear();

                final Set<Map.Entry<String, ByteArrayOutputStream>> entries = logs.entrySet();

                // Output shape: APILogs{v{2}<records>}.
                msg.append("APILogs")
                        .append("{")
                        .append("v{").append(2).append("}");

                for (Map.Entry<String, ByteArrayOutputStream> entry : entries) {
                    msg.append(entry.getValue());
                }
                msg.append("}");

            }
        } catch (Exception e) {
            Monitor.logException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Loads the logs from disk
     *
     * @return the logs from disk
     */
    public static HashMap<String, ByteArrayOutputStream> loadLogs() {
        byte[] payload = FileUtils.takeFile(FILENAME);
        // A missing or empty file yields null, which writeLogs treats as nothing to send.
        if (payload == null || payload.length == 0) return null;

        return FileUtils.parseRecords(payload);
    }

    private final static ApiEvent.EventType TYPE = ApiEvent.EventType.API_CALL;

    static final String FILENAME = "ro_logs.dat";

}
