/*
 * Queries usage stats by interval, and usage events as records, over a time range.
 */
package com.tm.device.network;

import android.app.usage.UsageStats;

import com.tm.trace.usage.UsageEventRecord;

import java.util.List;

public interface UsageStatsProvider {
    List<UsageStats> queryUsageStats(int intervalType, long beginTime, long endTime);

    List<UsageEventRecord> queryUsageEvents(long beginTime, long endTime);
}
