/*
 * Turns power broadcasts into PowerStateListener calls. start registers for device idle, light
 * device idle and power save mode changes. Each received action makes the code read the current
 * mode from the PowerManagerWrapper and report ACTIVE or INACTIVE. Both idle actions go to the
 * same onIdleStateChanged callback, so listeners cannot tell deep idle from light idle. A read is
 * skipped below the SDK level that provides it or when no wrapper is available.
 */
package com.tm.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.tm.device2.DeviceInfo;
import com.tm.device.network.PowerManagerWrapper;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.battery.DozeMode;
import com.tm.monitoring.battery.PowerSaveMode;

public class PowerSaveReceiver extends BroadcastEventSource<PowerStateListener> {

    /**
     * Taken from DeviceInfo at construction; if it is null, no state is ever reported.
     */
    public PowerManagerWrapper powerState = DeviceInfo.getPowerManager();

    public PowerSaveReceiver(Context context) {
        super(context);
    }

    @Override
    public void onIntentReceived(Context context, Intent intent) {
        // A null intent is ignored before anything is dereferenced.
        if(intent == null)
        {
            return;
        }
        try {
            // Check our events
            if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                onIdleModeChanged();
            }
            // Matched by its literal action string, the same string that start registers.
            if (intent.getAction().equals("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED")) {
                onLightIdleModeChanged();
            }
            if (intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                onPowerSaveModeChanged();
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    public final void onPowerSaveModeChanged() {
        // Power save needs LOLLIPOP, deep idle needs M and light idle needs N, as the checks below
        // show.
        if (null != powerState && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            if (powerState.isPowerSaveMode()) {
                onPowerSaveStateChanged(PowerSaveMode.ACTIVE);
            } else {
                onPowerSaveStateChanged(PowerSaveMode.INACTIVE);
            }
        }
    }

    public final void onIdleModeChanged() {
        if (null != powerState && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
            // Example: when deep idle begins, isDeviceIdleMode is true and listeners receive
            // DozeMode.ACTIVE.
            if (powerState.isDeviceIdleMode()) {
                onIdleStateChanged(DozeMode.ACTIVE);
            } else {
                onIdleStateChanged(DozeMode.INACTIVE);
            }
        }
    }

    public final void onLightIdleModeChanged() {
        if (null != powerState && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N) {
            // Light idle is reported with the same DozeMode values as deep idle.
            if (powerState.isLightDeviceIdleMode()) {
                onIdleStateChanged(DozeMode.ACTIVE);
            } else {
                onIdleStateChanged(DozeMode.INACTIVE);
            }
        }
    }

    @Override
    public void start() {
        final IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        iFilter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
        iFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // Registers through the base class; stop unregisters it again.
        registerReceiver(iFilter);
    }

    @Override
    public void stop() {
        unregisterReceiver();
    }

    public void onIdleStateChanged(final DozeMode idleState) {
        for (PowerStateListener listener : getListeners()) {
            listener.onIdleStateChanged(idleState);
        }
    }

    public void onPowerSaveStateChanged(final PowerSaveMode powerSaveState) {
        for (PowerStateListener listener : getListeners()) {
            listener.onPowerSaveStateChanged(powerSaveState);
        }
    }

}
