/*
 * Checks that BatteryTrace records battery changes, writes them out when a send is prepared, and
 * restores them when the core starts again. It finds the trace among the core's monitor listeners.
 * send posts a sticky broadcast and idles the main looper for a minute, so each sample lands at a
 * later time. battery builds a discharging intent at a given level.
 */
package com.tm.monitoring.battery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitorListener;
import com.tm.o.prefs.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryTraceTest {

    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    /**
     * Each call starts the core anew, so a second call returns a different BatteryTrace.
     */
    static BatteryTrace startCore() throws Exception {
        new NetPerformContext(RuntimeEnvironment.getApplication(), "Config.json").init();
        for (MonitorListener listener : Monitor.getInstance().getMonitorListeners()) {
            if (listener instanceof BatteryTrace) {
                return (BatteryTrace) listener;
            }
        }
        throw new AssertionError("no battery trace");
    }

    @Test
    public void recordsChangesPastTheThresholdStoresThemWhenSentAndReloadsThem() throws Exception {
        BatteryTrace trace = startCore();
        send(battery(80));
        // The drop to 77 gives no entry, while 75 does, so two entries are expected in all.
        send(battery(77));
        send(battery(75));
        List<String> entries = Monitor.getInstance().getEntries("BAT");
        assertEquals(2, entries.size());
        assertTrue(entries.get(0), entries.get(0).startsWith("v{1}bi{t{") && entries.get(0).contains("lv{80}st{3}"));
        assertTrue(entries.get(1), entries.get(1).contains("lv{75}"));
        assertEquals(75, Monitor.getInstance().getBatteryInfo().getLevel());

        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1, BatteryTrace.displayState);

        // prepareSend, then onDatabaseChanged, move nextSampleTime and the stored last-transaction
        // time to one past the newest trace key; a second prepareSend leaves unsentTrace empty.
        assertTrue(trace.prepareSend());
        trace.onDatabaseChanged(Monitor.getDatabase());
        long last = trace.trace.lastKey();
        assertEquals(last + 1, trace.nextSampleTime);
        assertEquals(last + 1, AppSettings.getLastDbStoreTransaction());
        trace.prepareSend();
        assertTrue(trace.unsentTrace.isEmpty());

        BatteryTrace reloaded = startCore();
        assertNotSame(trace, reloaded);
        // the restored entries, and the sticky broadcast the new receiver got
        assertTrue(reloaded.trace.keySet().containsAll(trace.trace.keySet()));
        // Three entries: the two restored ones plus the sample from the sticky broadcast the new
        // receiver got when it registered.
        assertEquals(3, reloaded.trace.size());
        assertEquals(75, reloaded.trace.get(last).getLevel());
        assertEquals(last + 1, reloaded.nextSampleTime);
    }
}
