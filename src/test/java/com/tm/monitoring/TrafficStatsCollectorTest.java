/*
 * Checks per-uid traffic counts from TrafficStatsCollector against a NetworkStatsManager service
 * faked with dynamic proxies. serve registers a binder service that answers only usage-summary
 * queries and logs each query's match rule, subscriber-id count and time span, so the tests see
 * which queries were made. The first test checks the mobile and Wi-Fi bytes added up and the path
 * below Android N. The second blocks a refresh inside its query to check that a concurrent read
 * waits for the refreshed counts.
 */
package com.tm.monitoring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkTemplate;
import android.os.Build;
import android.os.Process;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.device2.DeviceInfo;
import com.tm.time.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrafficStatsCollectorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * NetworkStatsManager's service as the system answers it: uid 10001 with 1000/100 bytes on any
     * mobile network and 400/40 on Wi-Fi; a mobile query for a subscriber id matches only that SIM.
     */
    void serve(List<String> queries) {
        // Every session method other than getSummaryForAllUid returns null; that method takes the
        // template, then the start and end times, as its first three arguments.
        Object session = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{INetworkStatsSession.class}, (proxy, method, args) -> {
            if (!method.getName().equals("getSummaryForAllUid")) {
                return null;
            }
            NetworkTemplate template = (NetworkTemplate) args[0];
            // Logs rule, subscriber-id count, then end minus start in milliseconds; a since-boot
            // mobile query for all SIMs logs MATCH_MOBILE, 0 and the elapsed realtime.
            queries.add(template.getMatchRule() + " " + template.getSubscriberIds().size() + " " + ((long) args[2] - (long) args[1]));
            android.net.NetworkStats stats = new android.net.NetworkStats(0, 1);
            if (template.getMatchRule() == NetworkTemplate.MATCH_WIFI) {
                return stats.insertEntry("if0", 10001, 0, 0, 400, 1, 40, 1, 0);
            }
            // A mobile template naming subscriber ids gets an empty result, so uid 10001 has
            // mobile bytes only when the query covers all mobile networks.
            return template.getSubscriberIds().isEmpty() ? stats.insertEntry("if1", 10001, 0, 0, 1000, 1, 100, 1, 0) : stats;
        });
        Object service = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{INetworkStatsService.class},
                (proxy, method, args) -> method.getName().equals("openSessionForUsageStats") ? session : null);
        // Registered under NETWORK_STATS_SERVICE so the NetworkStatsManager used by the code under
        // test reaches these proxies.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, (INetworkStatsService) service);
    }

    @Test
    public void countsPerUidTrafficFromTheSourceOfTheSdkLevel() throws Exception {
        new NetPerformContext(app, "Config.json").init();
        // Allows the usage-stats app op for this app, so the usage-summary source can be used.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        List<String> queries = new ArrayList<>();
        long now = Clock.now();
        serve(queries);
        // from N on: the usage summaries since boot, mobile and Wi-Fi added up; the subscriber id
        // that an app without carrier privileges can't read asks for all mobile networks
        assertEquals("", DeviceInfo.getSimInfo().getSubscriberId());
        // 1000 mobile plus 400 Wi-Fi bytes received give 1400, and 100 plus 40 sent give 140; uid
        // 10002 has no entry and reads as -1.
        assertEquals(1400L, (long) TrafficStatsCollector.getRxBytesAt(10001, now));
        assertEquals(140L, (long) TrafficStatsCollector.getTxBytesAt(10001, now));
        assertEquals(-1L, (long) TrafficStatsCollector.getRxBytesAt(10002, now));
        long sinceBoot = Clock.elapsedRealtime();
        // Exactly two queries, both spanning boot to now, and the mobile one names no subscriber
        // id because the SIM's is empty.
        assertEquals(List.of(NetworkTemplate.MATCH_MOBILE + " 0 " + sinceBoot, NetworkTemplate.MATCH_WIFI + " 0 " + sinceBoot), queries);

        // below N, unless usage access was chosen: TrafficStats (which has nothing under Robolectric)
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            // Ten seconds later at M the count comes from TrafficStats and is -1 here; the query
            // list still holds two entries afterwards, so this path asked the fake service
            // nothing.
            assertEquals(-1L, (long) TrafficStatsCollector.getRxBytesAt(10001, now + 10000));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertEquals(2, queries.size());
    }

    @Test
    public void aReadDuringARefreshWaitsForItsCounts() throws Exception {
        new NetPerformContext(app, "Config.json").init();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        CountDownLatch inQuery = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The list blocks inside add: it signals inQuery, then waits up to 5 seconds for release,
        // which holds the refresh in the middle of its query.
        serve(new ArrayList<String>() {
            @Override
            public boolean add(String query) {
                inQuery.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.add(query);
            }
        });
        // Ten seconds past lastUpdate, the time both reads use; the first thread's read starts a
        // refresh there, which inQuery confirms.
        long due = TrafficStatsCollector.lastUpdate + 10000;
        Thread refresh = new Thread(() -> TrafficStatsCollector.getRxBytesAt(10001, due));
        refresh.start();
        assertTrue(inQuery.await(5, TimeUnit.SECONDS));
        FutureTask<Long> read = new FutureTask<>(() -> TrafficStatsCollector.getRxBytesAt(10001, due));
        new Thread(read).start();
        // Gives the second read 100 ms to reach the collector while the refresh is blocked; after
        // release it must return 1400, the refreshed count.
        Thread.sleep(100);
        release.countDown();
        assertEquals(1400L, (long) read.get(5, TimeUnit.SECONDS));
        refresh.join();
    }
}
