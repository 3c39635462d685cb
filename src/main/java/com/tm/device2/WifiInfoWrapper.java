/*
 * Exposes WifiManager through WifiInfo, looking it up through the application context on first use
 * and caching it. Connection info, scan results and configured networks also require
 * Monitor.isEnabled() and otherwise return null or empty lists, while the state, DHCP and enabled
 * checks need only the manager. The hotspot check calls a hidden WifiManager method by reflection
 * and uses a static flag shared by all instances, so one failure stops later attempts in every
 * wrapper.
 */
package com.tm.device2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.tm.core.CellInfoProvider;
import com.tm.device.network.WifiInfo;
import com.tm.monitoring.Monitor;
import com.tm.storage.Logger;
import com.tm.wifi.WifiConnectionInfo;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

@SuppressLint("MissingPermission")
public class WifiInfoWrapper implements WifiInfo {

    public WifiManager wifiManager;
    public Context context;
    /**
     * Shared across instances; cleared by isWifiApEnabled after a reflection failure, after which
     * that method returns false without trying again.
     */
    public static boolean isWifiApCheckEnabled = true;

    public WifiInfoWrapper(Context context) {
        this.context = context;
    }

    public final WifiManager getWifiManager() {
        if (wifiManager == null) {
            // The lookup goes through the application context, so the cached manager is tied to
            // the application rather than to the context passed to the constructor.
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    @Override
    public WifiConnectionInfo getConnectionInfo() {
        return getWifiManager() != null && Monitor.isEnabled() ? WifiConnectionInfo.from(wifiManager.getConnectionInfo()) : null;
    }

    @Override
    public List<ScanResult> getScanResults() {
        return getWifiManager() != null && Monitor.isEnabled() ? wifiManager.getScanResults() : Collections.<ScanResult>emptyList();
    }

    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        return getWifiManager() != null && Monitor.isEnabled() ? wifiManager.getConfiguredNetworks() : Collections.<WifiConfiguration>emptyList();
    }

    @Override
    public int getWifiState() {
        return getWifiManager() != null ? wifiManager.getWifiState() : WifiManager.WIFI_STATE_UNKNOWN;
    }

    @Override
    public DhcpInfo getDhcpInfo() {
        return getWifiManager() != null ? wifiManager.getDhcpInfo() : null;
    }

    @Override
    public boolean isWifiEnabled() {
        return getWifiManager() != null && getWifiManager().isWifiEnabled();
    }

    @Override
    public boolean isWifiApEnabled() {
        // Tried only up to O and while isWifiApCheckEnabled holds. Any failure, including a null
        // result whose toString throws in the log call, clears the flag.
        if (getWifiManager() != null && isWifiApCheckEnabled
                && DeviceInfo.getSdkVersion() <= Build.VERSION_CODES.O) {
            try {
                Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
                method.setAccessible(true);
                Boolean result = (Boolean) method.invoke(wifiManager);
                Logger.info(CellInfoProvider.class.getSimpleName(), "Method - isWifiApEnabled: " + result.toString());
                return result;
            } catch (Exception e) {
                // the hidden method is not available, skip further attempts
                isWifiApCheckEnabled = false;
                Logger.info(CellInfoProvider.class.getSimpleName(), ">> Method - isWifiApEnabled is not existing <<");
            }
        }
        // Reached when the check was skipped or failed, so this line does not mean the hotspot was
        // confirmed off; a successful false result returns earlier without it.
        Logger.info(CellInfoProvider.class.getSimpleName(), "Wifi AP is not enabled.");
        return false;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean isSixGhzSupported() {
        // The short-circuit keeps is6GHzBandSupported, a call added in R, from running on older
        // releases.
        return getWifiManager() != null
                && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.R
                && getWifiManager().is6GHzBandSupported();
    }
}
