/*
 * Backs UsageStatsProvider with the UsageStatsManager service, which is looked up by the
 * "usagestats" name on LOLLIPOP and later and then cached. Both queries return a non-null,
 * possibly empty list when the service is unavailable. Event queries drain the platform's
 * UsageEvents cursor into UsageEventRecord objects in the order it yields them.
 */
package com.tm.device2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.tm.device.network.UsageStatsProvider;
import com.tm.trace.usage.UsageEventRecord;

import java.util.ArrayList;
import java.util.List;

public class UsageStatsWrapper implements UsageStatsProvider {

    public UsageStatsManager usageStatsManager;
    public Context context;

    public UsageStatsWrapper(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("WrongConstant")
    public final UsageStatsManager getUsageStatsManager() {
        // Below LOLLIPOP the field stays null, so both queries return empty lists.
        if (usageStatsManager == null && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
        }
        return usageStatsManager;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public List<UsageStats> queryUsageStats(int intervalType, long beginTime, long endTime) {
        if (getUsageStatsManager() != null) {
            return usageStatsManager.queryUsageStats(intervalType, beginTime, endTime);
        }
        return new ArrayList<>();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public List<UsageEventRecord> queryUsageEvents(long beginTime, long endTime) {
        final List<UsageEventRecord> usageEvents = new ArrayList<>();

        if (getUsageStatsManager() != null) {
            final UsageEvents events = usageStatsManager.queryEvents(beginTime, endTime);
            if (events != null) {
                while (events.hasNextEvent()) {
                    // A fresh Event is filled on each pass, and only events that getNextEvent
                    // reports as read are converted.
                    final UsageEvents.Event event = new UsageEvents.Event();
                    if (events.getNextEvent(event)) {
                        usageEvents.add(UsageEventRecord.fromEvent(event));
                    }
                }
            }
        }
        return usageEvents;
    }
}
