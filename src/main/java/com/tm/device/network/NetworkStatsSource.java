package com.tm.device.network;

import com.tm.trace.stats.NetworkStats2;

/**
 * What the package manager knows of an installed package.
 */
public interface NetworkStatsSource {
    NetworkStats2.StatsEntry getPackageStats(String packageName, int flags) throws Exception;
}
