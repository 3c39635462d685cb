/*
 * Exposes PowerManager's screen, battery-saver, doze and wake-lock calls behind an interface that
 * DeviceInfo fills.
 */
package com.tm.device.network;

import android.os.PowerManager;

public interface PowerManagerWrapper {
    boolean isInteractive();

    boolean isScreenOn();

    boolean isIgnoringBatteryOptimizations(String packageName);

    boolean isPowerSaveMode();

    boolean isDeviceIdleMode();

    boolean isLightDeviceIdleMode();

    PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag);
}
