/*
 * Runs the core's connection tester against a local HTTP server started on a free port for each
 * test. It checks both outputs of a probe: the ConnSetups entry text and the newest row of the
 * connections table in ro_core.db. startCore puts the device on Wi-Fi, loads a config holding the
 * probe URL, starts the core and returns the tester found among the monitor listeners.
 * triggerAfterAnHour advances the main looper past the interval, sends a service intent and polls
 * until both outputs exist. The tests cover a due trigger and an early one, task intervals with
 * the SIM out of service, and the error codes of failed probes.
 */
package com.tm.monitoring.connection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.tm.config.ConfigLoader;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitorListener;
import com.tm.server.tasks.TaskModel;
import com.tm.server.tasks.TaskSource;
import com.tm.time.Clock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTesterTest {

    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the system choose a free port; the tests read it back through getAddress.
        server = StubServer.start(0);
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    /**
     * The core with the given test URL, on Wi-Fi.
     */
    ConnectionTester startCore(String url) throws Exception {
        // Wi-Fi is made the active network before the core starts. The first test's database row
        // expects connection type 100 for it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Monitor.initialize(app, ConfigLoader.parseConfig(new JSONObject().put("header.version", 3).put("header.os", "android")
                .put("core.config.sdk.compat", "7.0").put("core.conntest.url", url)));
        Monitor.getInstance().startCore();
        // The tester is found by type among the listeners. A core without one fails here at once,
        // rather than later on a null.
        for (MonitorListener listener : Monitor.getInstance().getMonitorListeners()) {
            if (listener instanceof ConnectionTester) {
                return (ConnectionTester) listener;
            }
        }
        throw new AssertionError("no connection tester");
    }

    /**
     * An hour later a service intent reaches the core; returns the newest ConnSetups entry and
     * the newest database row (http code, error code, handshake, connection type) once both are
     * written.
     */
    String[] triggerAfterAnHour(int expected) throws Exception {
        // Sixty-one minutes is more than an hour, so the intent that follows finds the probe due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        Monitor.getInstance().getRoObserver().onServiceIntent(new Intent());
        String row = null;
        List<String> entries = Monitor.getInstance().getEntries("ConnSetups");
        // Polls up to 200 times at 50 ms, ten seconds in all. It stops once the entry count
        // reaches expected and lastRow returns a row, because both may appear after
        // onServiceIntent returns.
        for (int i = 0; i < 200 && (entries.size() < expected || row == null); i++) {
            Thread.sleep(50);
            entries = Monitor.getInstance().getEntries("ConnSetups");
            row = lastRow(expected);
        }
        assertEquals(expected, entries.size());
        return new String[]{entries.get(expected - 1), row};
    }

    String lastRow(int expected) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ro_core.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT http_code, error_code, handshake, connection_type FROM connections ORDER BY rowid DESC", null)) {
            // Returns null until the table has exactly expected rows, so an older row is never
            // taken for the new one. Otherwise it gives the newest row as four space-separated
            // ints, for example "200 0 35 100".
            return c.getCount() == expected && c.moveToFirst() ? c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) : null;
        }
    }

    @Test
    public void aDueTriggerProbesTheTargetAndATriggerInsideTheIntervalDoesNothing() throws Exception {
        ConnectionTester tester = startCore("http://127.0.0.1:" + server.getAddress().getPort() + "/conntest");
        String[] result = triggerAfterAnHour(1);
        String entry = result[0];
        assertTrue(entry, entry.startsWith("conn{v{3}values{httpStatusCode{200}contentLength{"));
        assertTrue(entry, entry.contains("contentType{text/plain}") && entry.contains("status{HTTP/1.1 200 OK}"));
        assertTrue(entry, entry.contains("atpre{0}atpost{0}pre{ts{") && entry.contains("tg{service}") && !entry.contains("error{"));
        // "tcpHandshake{" is 13 characters, so the substring is the number between it and
        // "}sendRequest{". The database's handshake column must hold the same value.
        String handshake = entry.substring(entry.indexOf("tcpHandshake{") + 13, entry.indexOf("}sendRequest{"));
        assertEquals("200 0 " + handshake + " 100", result[1]);

        // A second intent straight away falls inside the interval. lastTime does not change,
        // nothing is pending and no entry is added.
        long lastTime = tester.lastTime;
        Monitor.getInstance().getRoObserver().onServiceIntent(new Intent());
        assertEquals(lastTime, tester.lastTime);
        assertTrue(tester.pendingLogs.isEmpty());
        assertEquals(1, Monitor.getInstance().getEntries("ConnSetups").size());
    }

    @Test
    public void aValidTaskSetsTheIntervalAndASimOutOfServiceBlocksTheMobileProbe() throws Exception {
        ConnectionTester tester = startCore("http://127.0.0.1:" + server.getAddress().getPort() + "/conntest");
        // Wi-Fi and mobile on, a Wi-Fi task alone: its interval counts
        Monitor.getInstance().getRecordStore().addTasks(List.of(new TaskModel("w", "wifi", 1200000, 0, 0, TaskSource.LANDING_ZONE)));
        // With both flags set to 1, the Wi-Fi task's 1200000 ms is the interval returned.
        assertEquals(1200000, ConnectionTester.getTaskTime(tester, Clock.now(), 1, 1));
        // The device switches to mobile data that is connected while the service state is out of
        // service.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setDataState(TelephonyManager.DATA_CONNECTED);
        ServiceState outOfService = new ServiceState();
        outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
        phone.setServiceState(outOfService);
        // Waits up to two seconds for the out-of-service state to be counted before the mobile
        // task is added.
        for (int i = 0; i < 100 && Monitor.getInstance().getOutOfServiceStates().getCount() == 0; i++) {
            Thread.sleep(20); // the telephony hooks run on the executor's threads
        }
        // A 600000 ms mobile task; with mobile now active, it is the one that sets the interval.
        Monitor.getInstance().getRecordStore().addTasks(List.of(new TaskModel("t", "mobile", 600000, 0, 0, TaskSource.LANDING_ZONE)));

        // half an hour counts as passed at start: 11 minutes more pass the task's 10
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        Monitor.getInstance().getRoObserver().onServiceIntent(new Intent());
        List<String> entries = Monitor.getInstance().getEntries("ConnSetups");
        assertEquals(1, entries.size());
        // The probe is not made. The status is -1, atpre and atpost are -1, the ross block records
        // the out-of-service state, and tsk names task t with its 600000 interval.
        assertTrue(entries.get(0), entries.get(0).contains("values{httpStatusCode{-1}") && entries.get(0).contains("atpre{-1}atpost{-1}")
                && entries.get(0).contains("ross{") && entries.get(0).contains("{1}}") && entries.get(0).contains("tsk{t#600000#3600000#0}"));
        // No connection was made, so the row holds http -1, error 0, handshake 0 and an unknown
        // network type.
        assertEquals("-1 0 0 " + TelephonyManager.NETWORK_TYPE_UNKNOWN, lastRow(1));

        // Five more minutes stay inside the task's ten-minute interval, so no second entry is
        // written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Monitor.getInstance().getRoObserver().onServiceIntent(new Intent());
        assertEquals(1, Monitor.getInstance().getEntries("ConnSetups").size());
    }

    @Test
    public void eachProbeFailureHasItsCode() throws Exception {
        // java.net.URL rejects the scheme htp, so the probe fails before connecting. It is
        // recorded with code 501, the library's message and http status 0.
        startCore("htp://127.0.0.1/conntest");
        String[] result = triggerAfterAnHour(1);
        assertTrue(result[0], result[0].contains("httpStatusCode{0}") && result[0].contains("error{code{501}msg{unknown protocol: htp}}"));
        assertTrue(result[1], result[1].startsWith("0 501 "));

        int closed;
        // Binding port 0 and closing the socket leaves a port with nothing listening. Connecting
        // to it fails, which gives code 502 and a fail block naming the address.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The URL is changed in the live config, and the next due probe reads it. The count grows
        // to 2 because the first probe's entry and row stay.
        Monitor.getConfig().setValue("core.conntest.url", "http://127.0.0.1:" + closed + "/");
        result = triggerAfterAnHour(2);
        assertTrue(result[0], result[0].contains("error{code{502}msg{") && result[0].contains("fail{127.0.0.1 "));
        // the phases that ran are timed, failed or not
        assertTrue(result[0], result[0].matches(".*delays\\{connect\\{\\d+}dnsLookup\\{\\d+}tcpHandshake\\{\\d+}.*"));
        assertTrue(result[1], result[1].matches("0 502 \\d+ .*"));
    }
}
