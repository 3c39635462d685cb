/*
 * Drives the report dispatcher against a local HTTP server from StubServer. Its received messages
 * and queued task answers are static lists that are cleared after each test. start initializes the
 * Monitor with a config that names the server as landing zone 01, then starts the core. The tests
 * post entries and API logs, call send, and check the sections of the message, what is cleared or
 * kept, the transfer statistics and the tasks taken from the answer. Further tests cover
 * dispatching a report to its task, judging the server's answer, and packing TxFlags.
 */
package com.tm.txflags;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.tm.config.ConfigLoader;
import com.tm.monitoring.Monitor;
import com.tm.o.prefs.AppSettings;
import com.tm.o.prefs.StatsPersistence;
import com.tm.schedule.task.ConnectionTask;
import com.tm.storage.log.ApiLog;
import com.tm.time.Clock;
import com.tm.z.response.ResponseParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReportDispatcherTest {

    HttpServer server;

    static Monitor start(String landingZone) throws Exception {
        Monitor.initialize(RuntimeEnvironment.getApplication(), ConfigLoader.parseConfig(new JSONObject(
                "{\"header.version\":3,\"header.os\":\"android\",\"core.config.sdk.compat\":\"7\",\"core.config.id\":9,"
                        + "\"core.flag.debugtrace\":1,\"core.lz.01\":\"" + landingZone + "\"}")));
        Monitor.getInstance().startCore();
        return Monitor.getInstance();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // The lists are static, so without clearing them the next test would read this test's
        // messages and tasks.
        StubServer.messages.clear();
        StubServer.tasks.clear();
    }

    @Test
    public void sendsTheSectionsAndHandsOnTheTasks() throws Exception {
        server = StubServer.start(0);
        Monitor monitor = start("http://127.0.0.1:" + server.getAddress().getPort() + "/lz");
        monitor.postMessage("CellRec", "rec{x{1}}");
        ApiLog.recordApiCall("Cat", "call", ApiLog.now());
        // The server's next answer carries this Wi-Fi task, which ends up in the record store
        // after send.
        StubServer.tasks.add("{\"name\":\"t1\",\"network\":\"wifi\",\"interval\":600000,\"start\":1}");
        // A sticky battery broadcast at level 40 gives the BAT section its one trace entry. Idling
        // the main looper delivers it before send.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 40));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertTrue(monitor.getReportDispatcher().send(null));
        String message = StubServer.messages.get(0);
        // txf{0} are the flags of this first transfer, and cfg{9} comes from core.config.id.
        assertTrue(message, message.startsWith("txf{0}msg{v{1}cfg{9}ts{"));
        assertTrue(message.contains("TMS{v{2}e{t{17}"));
        assertTrue(message.contains("CellRec{v{1}rec{x{1}}}"));
        assertTrue(message.contains("BAT{v{1}v{1}bi{"));
        assertEquals(1, Monitor.getDatabase().loadBatteryTrace().size());
        assertTrue(message.contains("APILogs{v{2}e{"));
        assertTrue(message.contains("}prf{paut{"));
        assertTrue(message.endsWith("tx{n{0}s{0}f{0}d{0}}"));

        // After a successful send, CellRec is emptied while TMS holds a fresh entry.
        assertTrue(monitor.getEntries("TMS").get(0).startsWith("e{t{16}"));
        assertTrue(monitor.getEntries("CellRec").isEmpty());
        // One message was sent and it succeeded, so both the number and the success count are 1.
        assertEquals(1, StatsPersistence.loadTxStats().getSuccess());
        assertEquals(1, StatsPersistence.loadTxStats().getNumber());
        // Only a Wi-Fi task came back, so there is no mobile task.
        assertEquals("t1", ((ConnectionTask) monitor.getRecordStore().getWifiTask(Clock.now())).getTaskName());
        assertNull(monitor.getRecordStore().getMobileTask(Clock.now()));

        // Right after a send nothing is due. Moving the last daily message back 31 hours makes the
        // service intent send again, and that message starts with txf{256}. The loop waits up to
        // two seconds for it.
        assertFalse(monitor.getReportDispatcher().isDue());
        StatsPersistence.setLastDailyMessagePackedTs(Clock.now() - 31 * 3600000L);
        monitor.getRoObserver().onServiceIntent(new android.content.Intent());
        for (int i = 0; i < 200 && StubServer.messages.size() < 2; i++) {
            Thread.sleep(10);
        }
        assertTrue(StubServer.messages.get(1).startsWith("txf{256}"));
    }

    @Test
    public void keepsTheEntriesWhenTheLandingZoneIsUnreachable() throws Exception {
        server = StubServer.start(0);
        // Starting and stopping a server gives a port with nothing listening.
        int port = server.getAddress().getPort();
        server.stop(0);
        server = null;
        Monitor monitor = start("http://127.0.0.1:" + port + "/lz");
        monitor.postMessage("CellRec", "rec{x{1}}");
        ApiLog.recordApiCall("Cat", "call", ApiLog.now());
        // send fails. The entries stay, the stats record 5 failed attempts and 1 dropped message,
        // and the sent count stays 0.
        assertFalse(monitor.getReportDispatcher().send(null));
        assertEquals(1, monitor.getEntries("CellRec").size());
        assertEquals(5, StatsPersistence.loadTxStats().getFailed());
        assertEquals(1, StatsPersistence.loadTxStats().getDropped());
        assertEquals(0, StatsPersistence.loadTxStats().getNumber());

        // the next message takes what the dropped one had: entries, API logs, prf statistics; once
        server = StubServer.start(0);
        // The live config now points at a new server. The first send carries everything that was
        // kept, with pars{1}. The second holds only fresh state, with pars{0}.
        Monitor.getConfig().setValue("core.lz.01", "http://127.0.0.1:" + server.getAddress().getPort() + "/lz");
        assertTrue(monitor.getReportDispatcher().send(null));
        assertTrue(monitor.getReportDispatcher().send(null));
        String message = StubServer.messages.get(0);
        assertTrue(message, message.contains("CellRec{v{1}rec{x{1}}}") && message.contains("APILogs{v{2}e{") && message.contains("pars{1}"));
        message = StubServer.messages.get(1);
        assertTrue(message, !message.contains("rec{x{1}}") && !message.contains("APILogs") && message.contains("pars{0}"));
    }

    @Test
    public void dispatchesAReportToItsTask() throws Exception {
        server = StubServer.start(0);
        start("http://127.0.0.1:" + server.getAddress().getPort() + "/lz");
        List<String> events = new ArrayList<>();
        // The task records when it starts and ends. The loop waits up to two seconds for both
        // events before checking them.
        TestReport report = new TestReport(new BaseTestTask() {
            public void onTestStarted(TestEvent testEvent) { events.add("started"); }
            public void onTestEnded(TestEvent testEvent) { events.add("ended " + testEvent.success); }
        });
        report.prepare();
        report.setPayload("ds{1}");
        ReportDispatcher.dispatch(report);
        for (int i = 0; i < 200 && events.size() < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals("[started, ended true]", events.toString());
        assertTrue(StubServer.messages.get(0).contains("rep{ts{"));
        // The payload ds{1} shows up in the data block with its braces written as #$b1$# and
        // #$b2$#.
        assertTrue(StubServer.messages.get(0).endsWith("data{ds#$b1$#1#$b2$#}}"));
    }

    @Test
    public void judgesTheAnswer() {
        // An answer counts as successful only with an empty error text, status 200 and a length.
        // Text that is not JSON parses to an empty object, and an answer without tasks gives an
        // empty list.
        ResponseParser parser = new ResponseParser();
        JSONObject ok = parser.parseJson("{\"status\":200,\"length\":5,\"serverTime\":77}");
        assertTrue(parser.isSuccessfulResponse("", ok));
        assertEquals(77, parser.parseServerTime(ok));
        assertFalse(parser.isSuccessfulResponse("timeout", ok));
        assertFalse(parser.isSuccessfulResponse("", parser.parseJson("{\"status\":500,\"length\":5}")));
        assertFalse(parser.isSuccessfulResponse("", parser.parseJson("{\"status\":200}")));
        assertEquals(0, parser.parseJson("<html>").length());
        assertTrue(parser.parseTasks(ok).isEmpty());
    }

    @Test
    public void packsTheTransferFlags() {
        // Each getNumberOfAttempts call returns the count and then raises it, stopping at 0xff.
        // The message number keeps its low 16 bits, so 0x12345 becomes 0x2345. The attempted field
        // survives pack and unpack as 0xff.
        TxFlags flags = new TxFlags(0x12345, 0xfe);
        assertEquals(0xfe, flags.getNumberOfAttempts());
        assertEquals(0xff, flags.getNumberOfAttempts());
        assertEquals(0xff, flags.getNumberOfAttempts());
        TxFlags copy = TxFlags.unpack(flags.pack());
        assertEquals(0x2345, copy.getMessageNumber());
        assertEquals(0xff, copy.getTxAttempted());
    }
}
