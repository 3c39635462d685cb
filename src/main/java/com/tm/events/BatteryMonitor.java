/*
 * Reports charging and discharging to ChargingListener observers from two triggers:
 * ACTION_BATTERY_CHANGED broadcasts, throttled to one every 20 seconds, and a one-shot check
 * scheduled five seconds ahead while the screen is interactive. Both triggers end in
 * onBatteryChanged, which reads Monitor's battery state and, when it is charging, notifies
 * listeners and cancels the pending check. The receiver and the display listener are registered in
 * the constructor only on API level M or later. start and stop only schedule or cancel the check.
 * Broadcasts are acted on only while the config state is ACTIVE.
 */
package com.tm.events;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tm.concurrent.ScheduledTask;
import com.tm.concurrent.TaskExecutor2;
import com.tm.config.Config;
import com.tm.config.ConfigValues;
import com.tm.device2.DeviceInfo;
import com.tm.monitoring.Monitor;
import com.tm.time.Clock;

import java.util.concurrent.TimeUnit;

public class BatteryMonitor extends BaseEventSource<ChargingListener> implements DisplayStateListener {

    public Config config;
    public final BatteryReceiver batteryReceiver = new BatteryReceiver();
    public final DeviceState displayState;
    public Context context;
    /**
     * Holds only the most recently scheduled check; each scheduleCheck overwrites it, so
     * cancelCheck cancels that one alone.
     */
    public ScheduledTask scheduledTask;

    public BatteryMonitor(Context context, Config config) {
        this.context = context;
        this.displayState = new DeviceState(context);
        this.config = config;

        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
            registerReceiver();
            registerMonitor();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void registerMonitor() {
        displayState.addListener(this);
        displayState.start();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void registerReceiver() {
        final IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(batteryReceiver, iFilter);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final class BatteryReceiver extends BroadcastReceiver {

        /**
         * Starts at 0, so the first broadcast passes the throttle as long as Clock.now is more
         * than the period away from zero.
         */
        public long lastCheckTime;

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                final String intentAction = intent.getAction();

                if (config.getState() == ConfigValues.State.ACTIVE && null != intentAction) {
                    if (intentAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        // A 20-second window, so a burst of battery broadcasts produces at most
                        // one check per 20 seconds.
                        throttle(20000L);
                    }
                }
            } catch (Exception e) {
                Monitor.logException(e);
            }
        }

        // Ignores broadcasts arriving within the given period (at least 2 seconds)
        public final void throttle(final long period) {
            // Periods under 2000 ms are raised to 2000. Example: after a check at time T, a call
            // at T+15000 gives dif 15000, which is not over 20000 and is dropped; a call at
            // T+20001 passes and resets lastCheckTime. Math.abs makes a clock that jumps backwards
            // count by distance as well.
            final long validPeriod = period >= 2000L ? period : 2000L;
            final long currentTime = Clock.now();
            final long dif = Math.abs(currentTime - this.lastCheckTime);
            if (dif > validPeriod) {
                this.lastCheckTime = currentTime;
                onBatteryChanged();
            }
        }
    }

    @Override
    public void start() {
        scheduleCheck();
    }

    @Override
    public void stop() {
        cancelCheck();
    }

    @Override
    public void onDisplayOn(DeviceState.DisplayState state) {
        // No check is scheduled while charging, because that state has already been reported.
        if (!Monitor.getBatteryState().isCharging()) {
            scheduleCheck();
        }
    }

    @Override
    public void onDisplayOff(DeviceState.DisplayState state) {
        cancelCheck();
    }

    public final void scheduleCheck() {
        // Schedules only when the screen is interactive; otherwise nothing is pending until the
        // next display-on.
        if (DeviceInfo.getPowerManager().isInteractive()) {
            scheduledTask = TaskExecutor2.getInstance().schedule(() -> onBatteryChanged(), 5, TimeUnit.SECONDS);
        }
    }

    public final void cancelCheck() {
        // Null until the first check has been scheduled.
        if (null != scheduledTask) {
            scheduledTask.cancel();
        }
    }

    public final void onBatteryChanged() {
        // Charging and discharging are tested independently, so a state that reports neither
        // notifies no one.
        if (Monitor.getBatteryState().isCharging()) {
            notifyCharging();
            // Cancelled so that a pending five-second check does not run again after charging has
            // already been reported.
            cancelCheck();
        }
        if (Monitor.getBatteryState().isDischarging()) {
            notifyDischarging();
        }
    }

    public final void notifyCharging() {
        for (ChargingListener listener : getListeners()) {
            listener.onCharging();
        }
    }

    public final void notifyDischarging() {
        for (ChargingListener listener : getListeners()) {
            listener.onDischarging();
        }
    }
}
