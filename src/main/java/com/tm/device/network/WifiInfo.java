/*
 * Exposes WifiManager's connection, scan, configuration, DHCP and state queries behind an
 * interface that DeviceInfo fills.
 */
package com.tm.device.network;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.tm.wifi.WifiConnectionInfo;

import java.util.List;

/**
 * The Wi-Fi facade (not android.net.wifi.WifiInfo).
 */
public interface WifiInfo {
    /**
     * Returns the SDK's WifiConnectionInfo, not the platform's WifiInfo.
     */
    WifiConnectionInfo getConnectionInfo();

    List<ScanResult> getScanResults();

    List<WifiConfiguration> getConfiguredNetworks();

    int getWifiState();

    DhcpInfo getDhcpInfo();

    boolean isWifiEnabled();

    boolean isWifiApEnabled();

    boolean isSixGhzSupported();
}
