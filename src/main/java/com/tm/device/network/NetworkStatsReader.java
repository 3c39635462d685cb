/*
 * Wraps NetworkStatsManager.querySummary; DeviceInfo's implementation turns an empty subscriber id
 * into null.
 */
package com.tm.device.network;

import android.app.usage.NetworkStats;

/**
 * The per-uid traffic summaries of NetworkStatsManager (API 23).
 */
public interface NetworkStatsReader {
    NetworkStats querySummary(int networkType, String subscriberId, long startTime, long endTime) throws Exception;
}
