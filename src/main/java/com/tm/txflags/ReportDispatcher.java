/*
 * Builds one text message from every monitor listener's pending entries, the API logs, the prf
 * statistics and the transfer counters. It posts the message to the landing zone, trying again up
 * to the config's retry limit. Sends come from dispatch, with a test report, or from
 * onServiceIntent once the per-network interval has passed; both run on TaskExecutor2, and send is
 * synchronized so transfers never overlap. Success removes the sent entries and advances the
 * counters; failure puts back the statistics and reboot number so the next message carries them
 * again.
 */
package com.tm.txflags;

import android.content.Intent;

import com.tm.concurrent.TaskExecutor2;
import com.tm.core.CellInfoProvider;
import com.tm.config.NetPerformConfig;
import com.tm.events.IntentListener;
import com.tm.json.JsonMessage;
import com.tm.monitoring.CallQualityStats;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitorListener;
import com.tm.o.prefs.AppSettings;
import com.tm.o.prefs.StatsPersistence;
import com.tm.o.prefs.TxCounters;
import com.tm.storage.FileUtils;
import com.tm.storage.TraceSender;
import com.tm.storage.log.ApiLog;
import com.tm.time.Clock;
import com.tm.trace.ServiceTrace;
import com.tm.z.response.ResponseParser;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles the collected data into a message and sends it to the landing zone: when the config's
 * interval for the current network has passed, and with each dispatched report.
 */
public class ReportDispatcher implements IntentListener {

    private final Monitor monitor;
    private final ResponseParser parser = new ResponseParser();
    /**
     * Both are loaded from persistence at construction and written back by saveStats after every
     * send.
     */
    private final TxCounters counters = StatsPersistence.loadTxStats();
    private CallQualityStats stats = StatsPersistence.loadPrfStats();
    /**
     * The API log records a dropped message took; they go with the next message.
     */
    private String keptLogs = "";
    /**
     * Set only from a successful answer; stays 0 until the first one.
     */
    public long serverTime;

    public ReportDispatcher(Monitor monitor) {
        this.monitor = monitor;
        // Registering with the RoObserver is what delivers onServiceIntent calls.
        monitor.getRoObserver().addListener(this);
    }

    public static void dispatch(TestReport report) {
        final ReportDispatcher dispatcher = Monitor.getInstance().getReportDispatcher();
        TaskExecutor2.getInstance().execute(() -> {
            // started: the landing zone has taken nothing yet
            report.task.onTestStarted(new TestEvent(false));
            // Blocks this executor thread through all retries before the result reaches
            // onTestEnded.
            report.task.onTestEnded(new TestEvent(dispatcher.send(report)));
        });
    }

    /**
     * Each intent that reaches the service checks whether a message is due.
     */
    @Override
    public void onServiceIntent(Intent intent) {
        if (isDue()) {
            TaskExecutor2.getInstance().execute(() -> send(null));
        }
    }

    public boolean isDue() {
        final NetPerformConfig config = Monitor.getConfig();
        final long hours = CellInfoProvider.isWifiConnected() ? config.getWifiIntervalHours() : config.getMobileIntervalHours();
        // The wifi interval applies while wifi is connected, otherwise the mobile one. Example: 24
        // hours means 86400000 ms since the last packed message.
        return Clock.now() - StatsPersistence.getLastDailyMessagePackedTs() >= hours * 3600000L;
    }

    /**
     * Sends the entries kept so far, with the report if one is given; a failed transfer is tried
     * again up to the retry limit. The entries, the API logs and the prf statistics stay until a
     * transfer succeeds.
     */
    public synchronized boolean send(TestReport report) {
        // Runs before buildMessage so each TraceSender has taken its entries first.
        for (MonitorListener listener : monitor.getMonitorListeners()) {
            if (listener instanceof TraceSender) {
                ((TraceSender) listener).prepareSend();
            }
        }
        // Records, per listener name, how many of its entries went into this message.
        final Map<String, Integer> sent = new LinkedHashMap<>();
        // Copied before buildMessage appends the statistics, and put back on failure.
        final CallQualityStats taken = new CallQualityStats(stats.getPttStart(), stats.getPautSeconds(), stats.getPars(),
                stats.getLastUpdateTime(), stats.getPdrs(), stats.getPmp(), stats.getPlm());
        // Captured now and written back on failure.
        final int reboots = AppSettings.getRebootNumber();
        final String message = buildMessage(sent, report);
        monitor.getServiceTrace().traceEvent(ServiceTrace.EventType.OnNewMessagePeriod);
        // Stamped before the transfer, so even a failed send makes isDue wait a full interval.
        StatsPersistence.setLastDailyMessagePackedTs(Clock.now());
        final TxFlags flags = new TxFlags(counters.getNumber(), 0);
        final int limit = Monitor.getConfig().getRetryLimit();
        boolean success = false;
        // Ends on success or when the attempt count from flags reaches the limit. Each attempt
        // packs the flags again into the txf{...} prefix, while the body stays the same.
        while (!success && flags.getTxAttempted() < limit) {
            // In ms: the report's timeout, or 30000 for interval sends, applied to connect and to
            // read separately.
            success = post("txf{" + flags.pack() + "}" + message, report != null ? report.timeout : 30000);
            flags.getNumberOfAttempts();
            if (!success) {
                // nextFailed counts each failed attempt, while nextDropped counts each message
                // that never got through.
                counters.nextFailed();
            }
        }
        for (MonitorListener listener : monitor.getMonitorListeners()) {
            if (listener instanceof TraceSender && success) {
                ((TraceSender) listener).onDatabaseChanged(Monitor.getDatabase());
            } else if (listener instanceof TraceSender) {
                ((TraceSender) listener).clearPending();
            }
        }
        if (success) {
            counters.nextSuccess();
            counters.nextNumber();
            monitor.removeEntries(sent);
            // The carried records went out; on failure they stay and lead the next message's logs.
            keptLogs = "";
        } else {
            counters.nextDropped();
            stats = taken;
            AppSettings.setRebootNumber(reboots);
        }
        // Persisted on both paths, so the counters survive a restart.
        StatsPersistence.saveStats(counters, stats);
        return success;
    }

    private String buildMessage(Map<String, Integer> sent, TestReport report) {
        final StringBuilder message = new StringBuilder();
        // The header is a JSON msg object with format version 1, the config id and the send time.
        message.append(new JsonMessage().put("msg", new JsonMessage()
                .put("v", 1).put("cfg", Monitor.getConfig().getId()).putDate("ts", Clock.now())));
        for (MonitorListener listener : monitor.getMonitorListeners()) {
            final List<String> entries = monitor.getEntries(listener.getName());
            final MonitorListener.BuilderFactory factory = listener.getBuilderFactory();
            // A listener's factory may supply a preset builder. Sections follow each other without
            // separators; e.g. name x with entries a and b gives x{<version>ab}.
            final StringBuilder section = factory != null ? factory.createBuilder() : new StringBuilder();
            section.append(listener.getName()).append('{').append(listener.getVersion());
            for (String entry : entries) {
                section.append(entry);
            }
            message.append(section.append('}'));
            sent.put(listener.getName(), entries.size());
        }
        final StringBuilder logs = new StringBuilder();
        ApiLog.writeLogs(logs);
        // the records of APILogs{v{2}<records>}, after those a dropped message took
        keptLogs += logs.length() > 0 ? logs.substring(logs.indexOf("}") + 1, logs.length() - 1) : "";
        if (!keptLogs.isEmpty()) {
            message.append("APILogs{v{2}").append(keptLogs).append('}');
        }
        message.append("prf{");
        stats.appendStats(message, Clock.now(), Clock.elapsedRealtime());
        // The counters go out as n, s, f and d, the values before this send's outcome.
        message.append("}tx{").append(new JsonMessage().put("n", counters.getNumber()).put("s", counters.getSuccess())
                .put("f", counters.getFailed()).put("d", counters.getDropped())).append('}');
        if (report != null) {
            // The report travels with its creation time and payload.
            message.append(new JsonMessage().put("rep", new JsonMessage().putDate("ts", report.created).put("data", report.payload)));
        }
        return message.toString();
    }

    private boolean post(String message, int timeout) {
        String answer = "";
        String ioError = "";
        int code = -1;
        try {
            final NetPerformConfig config = Monitor.getConfig();
            // The endpoint is the lz01 base plus the store service path.
            final HttpURLConnection connection = (HttpURLConnection) new URL(config.getLz01() + config.getStoreServiceUrl()).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(message.getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            // The body is read only for 200; any other code leaves the answer empty.
            if (code == HttpURLConnection.HTTP_OK) {
                answer = new String(FileUtils.readBytes(connection.getInputStream()), StandardCharsets.UTF_8);
            }
            connection.disconnect();
        } catch (Exception e) {
            // Any exception while connecting, writing or reading becomes the error text; a null
            // message becomes "null".
            ioError = String.valueOf(e.getMessage());
        }
        final JSONObject response = parser.parseJson(answer);
        // The parser judges success from the error text and the parsed answer, not from the HTTP
        // code alone.
        if (!parser.isSuccessfulResponse(ioError, response)) {
            return false;
        }
        serverTime = parser.parseServerTime(response);
        // These tasks feed RecordStore, where getWifiTask and getMobileTask look for them.
        monitor.getRecordStore().addTasks(parser.parseTasks(response));
        return true;
    }
}
