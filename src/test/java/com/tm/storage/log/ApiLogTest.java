/*
 * Checks ApiLog's store. Each recorded API call is kept until writeLogs drains the store into an
 * APILogs block, and the store holds at most 1000 entries. Logs already stored are dropped unsent
 * once a freshly loaded config turns logging off. logCount is set directly to put the counter in a
 * known state before each step.
 */
package com.tm.storage.log;

import static org.junit.Assert.*;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.config.ConfigLoader;
import com.tm.monitoring.Monitor;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiLogTest {

    @Test
    public void logsApiCallsUpToTheCap() throws Exception {
        // With logCount at -1, creating NetPerformContext also logs the context itself. That is
        // why one explicit call leaves two entries.
        ApiLog.logCount = -1;
        new NetPerformContext(RuntimeEnvironment.getApplication(), "Config.json");
        ApiLog.recordApiCall("Cat", "call", "detail", ApiLog.now());
        assertEquals(2, ApiLog.store.getLogCount());
        StringBuilder out = new StringBuilder();
        ApiLog.writeLogs(out);
        assertTrue(out.toString(), out.toString().startsWith("APILogs{v{2}e{event.timestamp{"));
        assertTrue(out.toString().contains("event.category{NetPerformContext}event.type{api}event.message{NetPerformContext}"));
        // The three-argument call joins call and detail with #. The duration is 0 because the
        // start time passed is now.
        assertTrue(out.toString().endsWith("event.category{Cat}event.type{api}event.message{call#detail}event.duration{0}}}"));
        assertEquals(0, ApiLog.store.getLogCount());

        // At 999, call a reaches the cap of 1000 and call b is dropped.
        ApiLog.logCount = 999;
        ApiLog.recordApiCall("Cat", "a", ApiLog.now());
        ApiLog.recordApiCall("Cat", "b", ApiLog.now());
        assertEquals(1000, ApiLog.store.getLogCount());
        out.setLength(0);
        ApiLog.writeLogs(out);
        assertTrue(out.toString().contains("message{a}"));
        assertFalse(out.toString().contains("message{b}"));
    }

    @Test
    public void storedLogsAreDroppedUnsentOnceLoggingIsOff() throws Exception {
        new NetPerformContext(RuntimeEnvironment.getApplication(), "Config.json");
        ApiLog.recordApiCall("Cat", "kept", ApiLog.now());
        // a new process whose config turns logging off
        ApiLog.logCount = -1;
        Monitor.initialize(RuntimeEnvironment.getApplication(), ConfigLoader.parseConfig(new JSONObject("{\"header.version\":3,"
                + "\"header.os\":\"android\",\"core.config.sdk.compat\":\"7\",\"core.permissions\":{\"logging\":0}}")));
        StringBuilder out = new StringBuilder();
        ApiLog.writeLogs(out);
        // Nothing is written and loadLogs returns null, so the kept call is gone rather than
        // waiting for a later send.
        assertEquals("", out.toString());
        assertNull(ApiLog.loadLogs());
    }
}
