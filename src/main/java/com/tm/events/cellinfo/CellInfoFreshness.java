/*
 * Decides whether a platform cell info list is fresh enough to use, based on its newest timestamp.
 */
package com.tm.events.cellinfo;

import android.telephony.CellInfo;

import com.tm.storage.time.TimeFormatter;

import java.util.List;

/**
 * Judges whether a cell info list the platform returned is too old to use.
 */
public class CellInfoFreshness {

    /**
     * True for a null or empty list, or when its newest cell was measured more than
     * thresholdSeconds before nowMillis (wall-clock time).
     */
    @SuppressWarnings("deprecation")
    public static boolean isStale(List<CellInfo> cellInfos, long nowMillis, long thresholdSeconds) {
        if (cellInfos == null || cellInfos.isEmpty()) {
            return true;
        }
        long newest = Long.MIN_VALUE;
        for (CellInfo cellInfo : cellInfos) {
            newest = Math.max(newest, TimeFormatter.toWallClockTime(cellInfo.getTimeStamp()));
        }
        // The comparison is strict. With a 10 s threshold and nowMillis 100000, a newest time of
        // 90000 gives a gap of 10000, which is not stale, while 89999 is stale.
        return nowMillis - newest > thresholdSeconds * 1000L;
    }
}
