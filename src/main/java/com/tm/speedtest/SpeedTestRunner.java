/*
 * Drives a speed test one step at a time. The caller requests each test by code through runTest;
 * the test writes its result into record and reports an event code through emit to the current
 * TestCallback. Network tests run on TaskExecutor2 and are timed with Clock.elapsedRealtime, and a
 * failure gives -1. begin and stopMonitoring gate the instant-rate events, abort and destroy stop
 * transfers between chunks, and detach silences the callback. complete updates the daily counters
 * and the last download rate in SpeedTestStore once per runner, then reports the end of the run.
 */
package com.tm.speedtest;

import android.content.Context;
import android.os.Bundle;

import com.ixvoza.netperform.speedtest.SpeedTestListener.SkipReason;
import com.tm.c.events.SpeedTestRecord;
import com.tm.concurrent.TaskExecutor2;
import com.tm.core.CellInfoProvider;
import com.tm.monitoring.Monitor;
import com.tm.o.prefs.SpeedTestStore;
import com.tm.speedtest.http.server.SpeedTestServer;
import com.tm.speedtest.web.WebTestClient;
import com.tm.time.Clock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Runs a speed test against the server its config names: a timed download, a timed upload, ping
 * as the TCP connect time, HTTP ping, the website in a WebView and the video download, one test
 * per runTest call, and fills its record. It tells its callback the events of AutoSpeedTest: 24
 * with "INSTANT_MEASURE" (kbit/s) while data flows, 102/202/300/312 when download, upload, ping,
 * HTTP ping are done, 400 when the website has loaded, 1000 when the next test may start, 1002
 * with "skippedReason" when the test may not run, and 1 when the run is complete.
 */
public class SpeedTestRunner {

    /**
     * 1 MiB is sent in each upload test, written in CHUNK pieces of 64 KiB, which makes 16 writes.
     */
    private static final int UPLOAD_BYTES = 1 << 20;
    private static final int CHUNK = 1 << 16;
    /**
     * Used for connect and read timeouts alike.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final long DAY_MS = 24 * 3600 * 1000L;

    private final BaseTestConfig config;
    private final SpeedTestServer server;
    /**
     * Created once per runner and handed out by getWebTestClient; runTest(5) only marks it as the
     * current web test and restarts its timer.
     */
    private final WebTestClient webTestClient = new WebTestClient(this);
    public final SpeedTestRecord record;
    /**
     * volatile because emit reads it on executor threads while detach may clear it from another
     * thread.
     */
    private volatile TestCallback callback;
    private volatile boolean monitoring;
    /**
     * Read by transfer loops on executor threads; once set, it is never cleared for this runner.
     */
    private volatile boolean aborted;
    private WebTestClient webTest;
    /**
     * Set by the first complete, so the store is updated once per runner even when check and the
     * caller both call complete.
     */
    private boolean completed;

    private SpeedTestRunner(BaseTestConfig config) {
        this.config = config;
        this.server = new SpeedTestServer(config.getServerUrl());
        this.record = new SpeedTestRecord(config.getType());
    }

    public static SpeedTestRunner create(Context context, BaseTestConfig config) {
        return new SpeedTestRunner(config);
    }

    public void setCallback(TestCallback callback) {
        this.callback = callback;
    }

    public void begin() {
        monitoring = true;
    }

    public void abort() {
        aborted = true;
    }

    public void detach() {
        callback = null;
    }

    public void stopMonitoring() {
        monitoring = false;
    }

    public void destroy() {
        aborted = true;
        webTest = null;
    }

    /**
     * Each test but the website runs on the executor. Code 0 checks whether the test may run; 2 download, 3 upload, 4 ping, 5 website (on the UI
     * thread, before the page is loaded), 6 HTTP ping, 8 video.
     */
    public void runTest(int code) {
        switch (code) {
            case 0:
                TaskExecutor2.getInstance().execute(this::check);
                break;
            case 2:
                // Passing 0 upload bytes makes transfer count the received bytes. The rate is
                // stored in record before it is cast to int for the event.
                TaskExecutor2.getInstance().execute(() -> emit(102, (int) (record.download = transfer(server.getUrl() + "/download", 0)), null));
                break;
            case 3:
                // Uploads UPLOAD_BYTES and reports the rate of the bytes sent.
                TaskExecutor2.getInstance().execute(() -> emit(202, (int) (record.upload = transfer(server.getUrl() + "/upload", UPLOAD_BYTES)), null));
                break;
            case 4:
                // Ping is the TCP connect time in ms, or -1 on failure.
                TaskExecutor2.getInstance().execute(() -> emit(300, (int) (record.ping = connectTime()), null));
                break;
            case 5:
                webTest = webTestClient;
                // Runs on the caller's thread and only resets the timer; the page load, and with
                // it event 400, comes from the WebView that uses this client.
                webTestClient.start();
                break;
            case 6:
                TaskExecutor2.getInstance().execute(() -> emit(312, (int) (record.httpPing = httpPing()), null));
                break;
            case 8:
                // The video result is reported with code 1000, the same code check uses to let the
                // next test start.
                TaskExecutor2.getInstance().execute(() -> emit(1000, (int) (record.video = transfer(config.getVideoUrl(), 0)), null));
                break;
            // Unknown codes, 1 and 7 among them, do nothing.
            default:
                break;
        }
    }

    /**
     * The run goes on when the test may run, else it ends with the reason.
     */
    private void check() {
        // SpeedTestSkipChecker judges the server and the config; only SkipReason.NONE lets the run
        // go on.
        final SkipReason reason = SpeedTestSkipChecker.getSkipReason(server, config);
        if (reason == SkipReason.NONE) {
            emit(1000, 0, null);
        } else {
            final Bundle extras = new Bundle();
            extras.putInt("skippedReason", reason.getCode());
            // The reason code is sent both as the value and in extras. complete then ends the run,
            // and if no test has run it only reports event 1.
            emit(1002, reason.getCode(), extras);
            complete();
        }
    }

    /**
     * Counts the run in the store once, if a test ran, and tells the callback the run is complete.
     */
    public void complete() {
        // Only results of 0 or more count as a test that ran, so failed tests (-1) alone leave the
        // store untouched.
        if (!completed && (record.download >= 0 || record.upload >= 0 || record.ping >= 0 || record.httpPing >= 0
                || record.website >= 0 || record.video >= 0)) {
            final SpeedTestStore store = SpeedTestStore.INSTANCE;
            final long now = Clock.now();
            // Compares day numbers in ms: 3 days and 1 hour after epoch gives day 3, and if the
            // last run fell on day 2, both counters restart at 0 before this run is counted.
            if (now / DAY_MS != store.getSpeedTestTs() / DAY_MS) {
                store.setDailySpeedTestCounterWifi(0);
                store.setDailySpeedTestCounterMobile(0);
            }
            // The network is read when complete runs, and the run is counted under Wi-Fi or mobile
            // by that reading.
            if (CellInfoProvider.isWifiConnected()) {
                store.setDailySpeedTestCounterWifi(store.getDailySpeedTestCounterWifi() + 1);
            } else {
                store.setDailySpeedTestCounterMobile(store.getDailySpeedTestCounterMobile() + 1);
            }
            // Saved after the comparison, so the next run compares against this run's day.
            store.setSpeedTestTs(now);
            if (record.download >= 0) {
                store.setLastMeasuredDownlinkSpeed(record.download);
                store.setLastMeasuredDownlinkSpeedTs(now);
            }
        }
        // Set even when nothing was stored, so a later complete can't count this run.
        completed = true;
        // Event 1 is sent on every call, repeated calls included.
        emit(1, 0, null);
    }

    public WebTestClient getWebTestClient() {
        return webTestClient;
    }

    /**
     * The website test set up by runTest(5), null before.
     */
    public WebTestClient getWebTest() {
        return webTest;
    }

    public String getWebsiteUrl() {
        return config.getWebsiteUrl();
    }

    /**
     * Called by the web test client when the page has loaded.
     */
    public void onWebsiteLoaded(long durationMs) {
        record.website = durationMs;
        emit(400, (int) durationMs, null);
    }

    private void emit(int event, int value, Bundle extras) {
        // Copied to a local so that a detach between the check and the call can't lead to a call
        // on null.
        final TestCallback target = callback;
        if (target != null) {
            target.onMeasurement(event, value, extras);
        }
    }

    private void instant(long bytes, long startMs) {
        // Instant rates are sent only between begin and stopMonitoring.
        if (monitoring) {
            final Bundle extras = new Bundle();
            extras.putInt("INSTANT_MEASURE", (int) rate(bytes, startMs));
            emit(24, 0, extras);
        }
    }

    private static long rate(long bytes, long startMs) {
        // Bytes times 8 over ms gives bits per ms, which equals kbit/s: 1,000,000 bytes in 2,000
        // ms gives 4000. The divisor is at least 1, so a chunk finished in the same ms as the
        // start doesn't divide by zero.
        return bytes * 8 / Math.max(1, Clock.elapsedRealtime() - startMs);
    }

    /**
     * Downloads the URL, or uploads the given number of bytes to it, and gives the rate in kbit/s,
     * -1 when it failed.
     */
    private long transfer(String url, int uploadBytes) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final byte[] buffer = new byte[CHUNK];
            final long start = Clock.elapsedRealtime();
            long bytes = 0;
            // For an upload, the fixed length lets the body stream without buffering, and the
            // response is then read only to finish the exchange.
            if (uploadBytes > 0) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(uploadBytes);
                try (OutputStream out = connection.getOutputStream()) {
                    // The buffer is never filled, so its content doesn't matter. The last piece is
                    // cut to what remains; 1 MiB takes exactly 16 full chunks.
                    while (bytes < uploadBytes && !aborted) {
                        out.write(buffer, 0, (int) Math.min(CHUNK, uploadBytes - bytes));
                        bytes += Math.min(CHUNK, uploadBytes - bytes);
                        instant(bytes, start);
                    }
                }
            }
            try (InputStream in = connection.getInputStream()) {
                // The loop ends when read returns 0 or -1, or on abort. For uploads only the sent
                // bytes count, so response bytes are drained but not added.
                for (int read; !aborted && (read = in.read(buffer)) > 0; ) {
                    if (uploadBytes == 0) {
                        bytes += read;
                        instant(bytes, start);
                    }
                }
            }
            connection.disconnect();
            // The span starts before the lazy HttpURLConnection connects, so DNS, connect and
            // request time lower the rate. An abort yields the rate of the bytes so far, not -1.
            return rate(bytes, start);
        } catch (Exception e) {
            // Any failure, a malformed URL included, is logged and gives -1.
            Monitor.logException(e);
            return -1;
        }
    }

    private long connectTime() {
        try (Socket socket = new Socket()) {
            final URL url = new URL(server.getUrl());
            final long start = Clock.elapsedRealtime();
            // A URL without a port uses the scheme's default, e.g. 443 for https. The address is
            // resolved inside the timed span, so the DNS lookup is part of the ping.
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort()), TIMEOUT_MS);
            return Clock.elapsedRealtime() - start;
        } catch (Exception e) {
            Monitor.logException(e);
            return -1;
        }
    }

    private long httpPing() {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/ping").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final long start = Clock.elapsedRealtime();
            // getResponseCode connects, sends the request and reads the status, so the time covers
            // all of these. Any code other than 200 gives -1.
            final int code = connection.getResponseCode();
            final long time = Clock.elapsedRealtime() - start;
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK ? time : -1;
        } catch (Exception e) {
            Monitor.logException(e);
            return -1;
        }
    }
}
