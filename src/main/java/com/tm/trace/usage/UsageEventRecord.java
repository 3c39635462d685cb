/*
 * Snapshot of a usage event's package, class, time and type. It keeps its values after the
 * platform refills its event object on the next getNextEvent call.
 */
package com.tm.trace.usage;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.os.Build;

/**
 * One usage event, copied out of the platform's reused event object.
 */
public class UsageEventRecord {
    public String packageName;
    public String className;
    public long timestamp;
    public int eventType;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static UsageEventRecord fromEvent(UsageEvents.Event event) {
        final UsageEventRecord record = new UsageEventRecord();
        record.packageName = event.getPackageName();
        record.className = event.getClassName();
        record.timestamp = event.getTimeStamp();
        record.eventType = event.getEventType();
        return record;
    }
}
