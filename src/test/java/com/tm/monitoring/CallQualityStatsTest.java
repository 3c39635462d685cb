/*
 * Checks call-quality stats kept through StatsPersistence. Appending them to a report must reset
 * the counters, and saving then loading must give the counts back. A saved last-update time ahead
 * of the elapsed-realtime clock, as after a reboot, must be counted in pdrs on reload.
 */
package com.tm.monitoring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.o.prefs.StatsPersistence;
import com.tm.time.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallQualityStatsTest {

    @Test
    public void prfStatsAreAppendedResetAndLoadedBack() throws Exception {
        new NetPerformContext(RuntimeEnvironment.getApplication(), "Config.json").init();
        CallQualityStats stats = StatsPersistence.loadPrfStats();
        stats.incrementPmp();
        // Idling the main looper for 30 seconds moves the shadow clock on, which is where paut{30}
        // in the appended stats comes from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        StringBuilder prf = new StringBuilder();
        stats.appendStats(prf, Clock.now(), Clock.elapsedRealtime());
        assertTrue(prf.toString(), prf.toString().startsWith("paut{30}pars{2}pdrs{0}pmp{1}plm{"));
        assertEquals(0, stats.getPmp());
        assertEquals(0, stats.getPars());

        StatsPersistence.saveStats(null, stats);
        CallQualityStats loaded = StatsPersistence.loadPrfStats();
        assertEquals(1, loaded.getPars());
        assertEquals(0, loaded.getPdrs());
        assertEquals(stats.getPttStart(), loaded.getPttStart());

        // saved before a reboot: the elapsed-realtime clock has started again since
        loaded.setLastUpdateTime(Clock.elapsedRealtime() + 1000);
        StatsPersistence.saveStats(null, loaded);
        assertEquals(1, StatsPersistence.loadPrfStats().getPdrs());
    }
}
