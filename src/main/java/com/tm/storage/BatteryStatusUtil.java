/*
 * Reads power and network-restriction states live from system services on every call, with no
 * caching. Calls that exist only on newer API levels sit behind an SDK check, so older devices get
 * false rather than an error.
 */
package com.tm.storage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.tm.device2.DeviceInfo;
import com.tm.monitoring.Monitor;

/**
 * The screen, power-save, doze, battery-optimization and data-saver states, read when asked.
 */
public class BatteryStatusUtil {

    public static boolean isScreenOn() {
        return DeviceInfo.getPowerManager().isScreenOn();
    }

    public static boolean isPowerSaveMode() {
        return DeviceInfo.getPowerManager().isPowerSaveMode();
    }

    public static boolean isDeviceIdle() {
        // The && stops at the SDK check, so isDeviceIdleMode, added in API 23, is never called
        // below M.
        return DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M && DeviceInfo.getPowerManager().isDeviceIdleMode();
    }

    /**
     * Whether this app is exempt from battery optimizations.
     */
    public static boolean isIgnoringBatteryOptimizations() {
        return DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M
                && DeviceInfo.getPowerManager().isIgnoringBatteryOptimizations(Monitor.getPackageName());
    }

    /**
     * Whether Data Saver (API 24) restricts this app's background data.
     */
    public static boolean isDataSaverEnabled() {
        // Only RESTRICT_BACKGROUND_STATUS_ENABLED counts; an app whitelisted under Data Saver, or
        // Data Saver off, gives false.
        return DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N
                && ((ConnectivityManager) Monitor.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
