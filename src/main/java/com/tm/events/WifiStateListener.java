/*
 * Callback for Wi-Fi network state, scan results, RSSI and on/off state changes.
 */
package com.tm.events;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import java.util.List;

public interface WifiStateListener {
    void onNetworkStateChanged(NetworkInfo networkInfo);

    void onScanResultsAvailable(List<ScanResult> scanResults);

    void onRssiChanged(int rssi);

    void onWifiStateChanged(int wifiState);
}
