/*
 * Registers for four Wi-Fi broadcasts and turns each into a typed WifiStateListener call. Scan
 * results are fetched from WifiInfo, while RSSI, network info and Wi-Fi state are read from the
 * intent extras. Intents with a null or empty action are dropped, and any exception during
 * handling is logged rather than thrown.
 */
package com.tm.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tm.device2.DeviceInfo;
import com.tm.device.network.WifiInfo;
import com.tm.monitoring.Monitor;

import java.util.List;

public class WifiStateReceiver extends BroadcastEventSource<WifiStateListener> {
    /**
     * If this is null, only scan-result delivery is skipped.
     */
    public WifiInfo wifiInfo = DeviceInfo.getWifiInfo();

    public WifiStateReceiver(Context context) {
        super(context);
    }

    @Override
    public void onIntentReceived(Context context, Intent intent) {
        try {
            // A null intent throws here and is only logged.
            final Bundle extras = intent.getExtras();
            final String action = intent.getAction();

            // True for both null and an empty string.
            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    if (null != wifiInfo) {
                        // Results are read from WifiInfo when the broadcast arrives, not taken
                        // from the intent.
                        notifyScanResults(wifiInfo.getScanResults());
                    }
                    break;
                case WifiManager.RSSI_CHANGED_ACTION:
                    if (null != extras) {
                        // If the extra is missing, unboxing throws; it is logged and no listener
                        // is called. The same holds for the other extras below.
                        notifyRssi((int) extras.get(WifiManager.EXTRA_NEW_RSSI));
                    }
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    if (null != extras) {
                        // A missing extra casts to null, so listeners receive null network info.
                        notifyNetworkInfo((NetworkInfo) extras.get(WifiManager.EXTRA_NETWORK_INFO));
                    }
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    if (null != extras) {
                        notifyWifiState((int) extras.get(WifiManager.EXTRA_WIFI_STATE));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    @Override
    public void start() {
        final IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        iFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // stop undoes this registration through the base class.
        registerReceiver(iFilter);
    }

    @Override
    public void stop() {
        unregisterReceiver();
    }

    public void notifyNetworkInfo(NetworkInfo networkInfo) {
        for (WifiStateListener listener : getListeners()) {
            listener.onNetworkStateChanged(networkInfo);
        }
    }

    public void notifyScanResults(List<ScanResult> scanResults) {
        for (WifiStateListener listener : getListeners()) {
            listener.onScanResultsAvailable(scanResults);
        }
    }

    public void notifyRssi(int newRssi) {
        for (WifiStateListener listener : getListeners()) {
            listener.onRssiChanged(newRssi);
        }
    }

    public void notifyWifiState(int wifiState) {
        for (WifiStateListener listener : getListeners()) {
            listener.onWifiStateChanged(wifiState);
        }
    }
}
