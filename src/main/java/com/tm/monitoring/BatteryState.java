/*
 * Answers charging questions by reading the sticky battery broadcast on every call. Each answer
 * reflects the latest status, and no receiver is kept.
 */
package com.tm.monitoring;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Whether the battery charges, from the last battery broadcast.
 */
public class BatteryState {

    private final Context context;

    public BatteryState(Context context) {
        this.context = context;
    }

    private int getStatus() {
        // A null receiver registers nothing and only returns the sticky intent. When no such
        // intent exists yet, the result is null, which maps to unknown.
        final Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null ? battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
                : BatteryManager.BATTERY_STATUS_UNKNOWN;
    }

    public boolean isCharging() {
        final int status = getStatus();
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public boolean isDischarging() {
        final int status = getStatus();
        // Not charging counts as discharging. An unknown status makes both this method and
        // isCharging false.
        return status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING;
    }
}
