/*
 * Keeps the device facades and system services in static fields that init fills from one context;
 * the rest of the SDK reaches them through static getters. init must run before any getter or
 * either permission check, since every field is null until then, and a second init replaces them
 * all. The facades are built in a fixed order, because the IMS wrapper reads the default voice
 * subscription id from the subscription facade built just before it.
 */
package com.tm.device2;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import com.tm.device.network.DisplayProvider;
import com.tm.device.network.ImsRegistrationApi;
import com.tm.device.network.NetworkStatsReader;
import com.tm.device.network.PowerManagerWrapper;
import com.tm.device.network.SimInfo;
import com.tm.device.network.SubscriptionManager2;
import com.tm.device.network.WifiInfo;
import com.tm.monitoring.Monitor;

/**
 * The device facades, built once from the application context.
 */
public class DeviceInfo {

    /**
     * All are public and static. Each stays null until init runs, and getInstance returns this
     * one.
     */
    public static DeviceInfo instance;
    public static PackageManager packageManager;
    public static SimInfo simInfo;
    public static SubscriptionManager2 subscriptionManager;
    public static WifiInfo wifiInfo;
    public static PowerManagerWrapper powerManager;
    public static DisplayProvider windowManager;
    public static ImsRegistrationApi imsRegistrationApi;
    public static NetworkStatsReader networkStatsReader;
    public static AudioManager audioManager;
    public static AlarmManager alarms;
    public static ActivityManager activityManager;

    /**
     * Only the instance keeps this; the static facades get the context that is passed to init.
     */
    public final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * The stats reader lambda captures context and fetches NetworkStatsManager on every query
     * rather than once here.
     */
    public static void init(Context context) {
        instance = new DeviceInfo(context);
        packageManager = context.getPackageManager();
        simInfo = new TelephonyWrapper(context);
        // Must come before the IMS wrapper, which reads the default voice id from it.
        subscriptionManager = new SubscriptionProvider(context);
        wifiInfo = new WifiInfoWrapper(context);
        powerManager = new PowerStateProvider(context);
        windowManager = new DisplayWrapper(context);
        // the IMS settings are those of the default voice subscription
        imsRegistrationApi = getSdkVersion() >= Build.VERSION_CODES.R
                ? new ImsMmTelWrapper(context, subscriptionManager.getDefaultVoiceSubscriptionId()) : null;
        // an id that can't be read (empty from API 29 without carrier privileges) asks for all mobile networks
        networkStatsReader = (networkType, subscriberId, startTime, endTime) -> context.getSystemService(NetworkStatsManager.class)
                .querySummary(networkType, TextUtils.isEmpty(subscriberId) ? null : subscriberId, startTime, endTime);
        // Plain system services, cast from getSystemService; each may be null if the device lacks
        // that service.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static PackageManager getPackageManager() {
        return packageManager;
    }

    /**
     * The telephony facade of the default SIM.
     */
    public static SimInfo getSimInfo() {
        return simInfo;
    }

    public static SubscriptionManager2 getSubscriptionManager() {
        return subscriptionManager;
    }

    public static WifiInfo getWifiInfo() {
        return wifiInfo;
    }

    public static PowerManagerWrapper getPowerManager() {
        return powerManager;
    }

    public static DisplayProvider getWindowManager() {
        return windowManager;
    }

    /**
     * Null below API 30.
     */
    public static ImsRegistrationApi getImsRegistrationApi() {
        return imsRegistrationApi;
    }

    /**
     * Usable from API 23.
     */
    public static NetworkStatsReader getNetworkStatsReader() {
        return networkStatsReader;
    }

    public static AudioManager getAudioManager() {
        return audioManager;
    }

    public static AlarmManager getAlarms() {
        return alarms;
    }

    public static ActivityManager getActivityManager() {
        return activityManager;
    }

    /**
     * Phone state may also be read with carrier privileges.
     */
    public boolean canReadPhoneState() {
        // Only carrier privileges are checked here; no permission is consulted.
        return simInfo.hasCarrierPrivileges();
    }

    /**
     * The IMS settings need READ_PRECISE_PHONE_STATE or carrier privileges.
     */
    public boolean canQueryIms() {
        // Carrier privileges are checked first, and the permission checker is asked only when they
        // are missing. Both checks read static fields, so init must have run.
        return simInfo.hasCarrierPrivileges()
                || Monitor.getPermissionChecker().hasPermission(Manifest.permission.READ_PRECISE_PHONE_STATE);
    }
}
