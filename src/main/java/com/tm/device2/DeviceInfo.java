package com.tm.device2;

import android.content.Context;
import android.os.Build;

import com.tm.device.network.NetworkStatsSource;

/**
 * The device facades, built once from the application context.
 */
public class DeviceInfo {

    public static NetworkStatsSource networkStatsSource;

    public static void init(Context context) {
        networkStatsSource = new PackageStatsProvider(context);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static NetworkStatsSource getNetworkStatsSource() {
        return networkStatsSource;
    }
}
