/*
 * Snapshots a WifiInfo into plain public fields by calling each getter once in from, so later
 * changes to the system object are not seen; a null WifiInfo gives null, not an empty snapshot.
 */
package com.tm.wifi;

import android.net.wifi.WifiInfo;

/**
 * The values of the current Wi-Fi connection, copied when it is read.
 */
public class WifiConnectionInfo {
    public String ssid;
    public String bssid;
    public int rssi;
    public int linkSpeed;
    public int frequency;

    /**
     * Null for a null WifiInfo.
     */
    public static WifiConnectionInfo from(WifiInfo wifiInfo) {
        if (wifiInfo == null) {
            return null;
        }
        final WifiConnectionInfo info = new WifiConnectionInfo();
        info.ssid = wifiInfo.getSSID();
        info.bssid = wifiInfo.getBSSID();
        info.rssi = wifiInfo.getRssi();
        info.linkSpeed = wifiInfo.getLinkSpeed();
        info.frequency = wifiInfo.getFrequency();
        return info;
    }
}
