/*
 * Reads the device values the authentication request needs: a per-install id kept in the SDK's
 * private preferences, plus the network's country code and the type allocation code from the
 * TelephonyManager.
 */
package com.obrazo.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device values sent with the authentication request.
 */
public class DeviceInfoProvider {

    private static final DeviceInfoProvider instance = new DeviceInfoProvider();

    private static final String PREFS = "com.obrazo.sdk";
    private static final String KEY_INSTALLATION_ID = "installationId";

    public static DeviceInfoProvider getInstance() {
        return instance;
    }

    /**
     * A random id made on first use and kept in the SDK's preferences until the app is removed.
     */
    public synchronized String getInstallationId(Context context) {
        // Synchronized, so two first calls can't each make and store a different id.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() writes to disk in the background, but later reads through the preferences
            // get the new id at once.
            prefs.edit().putString(KEY_INSTALLATION_ID, id).apply();
        }
        return id;
    }

    /**
     * The mobile country code of the registered network, or "" when there is none.
     */
    public String getNetworkMcc(Context context) {
        String operator = telephony(context).getNetworkOperator();
        // Example: an operator of "310260" gives "310"; a string shorter than three characters, as
        // when no network is registered, gives "".
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    /**
     * The type allocation code (the first eight digits of the IMEI), from API 29 on; null before.
     */
    public String getTac(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        return telephony(context).getTypeAllocationCode();
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
