package com.tm.device2;

import android.content.Context;

import com.tm.device.network.NetworkStatsSource;
import com.tm.trace.stats.NetworkStats2;

public class PackageStatsProvider implements NetworkStatsSource {
    public Context context;

    public PackageStatsProvider(Context context) {
        this.context = context;
    }

    @Override
    public NetworkStats2.StatsEntry getPackageStats(String packageName, int flags) throws Exception {
        return new NetworkStats2.StatsEntry(context.getPackageManager().getPackageInfo(packageName, flags));
    }
}
