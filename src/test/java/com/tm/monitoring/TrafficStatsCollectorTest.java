package com.tm.monitoring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.NetworkStats;
import android.content.Context;
import android.net.ConnectivityManager;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrafficStatsCollectorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A per-uid summary as NetworkStatsManager hands it out: uid 10001 with the given bytes.
     */
    NetworkStats summary(long rx, long tx) {
        android.net.NetworkStats stats = new android.net.NetworkStats(0, 1).insertEntry("if0", 10001, 0, 0, rx, 1, tx, 1, 0);
        Object session = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{INetworkStatsSession.class},
                (proxy, method, args) -> method.getName().equals("getSummaryForAllUid") ? stats : null);
        Object service = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{INetworkStatsService.class},
                (proxy, method, args) -> session);
        NetworkStats result = ReflectionHelpers.callConstructor(NetworkStats.class, ClassParameter.from(Context.class, app),
                ClassParameter.from(NetworkTemplate.class, null), ClassParameter.from(int.class, 0), ClassParameter.from(long.class, 0L),
                ClassParameter.from(long.class, 1L), ClassParameter.from(INetworkStatsService.class, service));
        ReflectionHelpers.callInstanceMethod(result, "startSummaryEnumeration");
        return result;
    }

    @Test
    public void countsPerUidTrafficFromTheSourceOfTheSdkLevel() throws Exception {
        new NetPerformContext(app, "Config.json").init();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        List<String> queries = new ArrayList<>();
        long now = Clock.now();
        DeviceInfo.networkStatsReader = (networkType, subscriberId, start, end) -> {
            queries.add(networkType + " " + subscriberId + " " + (end - start) + " " + (end >= now));
            return networkType == ConnectivityManager.TYPE_MOBILE ? summary(100, 10) : summary(50, 5);
        };
        // from N on: the usage summaries since boot, mobile and Wi-Fi added up
        assertEquals(150L, (long) TrafficStatsCollector.getRxBytesAt(10001, now));
        assertEquals(15L, (long) TrafficStatsCollector.getTxBytesAt(10001, now));
        assertEquals(-1L, (long) TrafficStatsCollector.getRxBytesAt(10002, now));
        long sinceBoot = Clock.elapsedRealtime();
        assertEquals(List.of("0 " + DeviceInfo.getSimInfo().getSubscriberId2() + " " + sinceBoot + " true", "1  " + sinceBoot + " true"), queries);

        // below N, unless usage access was chosen: TrafficStats (which has nothing under Robolectric)
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            assertEquals(-1L, (long) TrafficStatsCollector.getRxBytesAt(10001, now + 10000));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(2, queries.size());
    }
}
