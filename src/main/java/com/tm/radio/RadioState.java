/*
 * Classifies the current data path: Wi-Fi first, then none when mobile data is down, and otherwise
 * the mobile network class.
 */
package com.tm.radio;

import com.tm.core.CellInfoProvider;

/**
 * The kind of network the device's data goes over.
 */
public class RadioState {

    public enum NetworkType {
        UNKNOWN,
        NONE,
        WIFI,
        MOBILE_2G,
        MOBILE_3G,
        MOBILE_4G,
        MOBILE_5G
    }

    public NetworkType getNetworkType() {
        // Wi-Fi is tested first, so a device with both Wi-Fi and mobile data up reports WIFI.
        if (CellInfoProvider.isWifiConnected()) {
            return NetworkType.WIFI;
        }
        if (!CellInfoProvider.isMobileConnected(false)) {
            return NetworkType.NONE;
        }
        switch (CellInfoProvider.getNetworkState().getNetworkClass()) {
            case CLASS_2G:
                return NetworkType.MOBILE_2G;
            case CLASS_3G:
                return NetworkType.MOBILE_3G;
            case CLASS_4G:
                return NetworkType.MOBILE_4G;
            case CLASS_5G:
                return NetworkType.MOBILE_5G;
            // An unknown class gives UNKNOWN rather than NONE, because mobile data is connected at
            // this point.
            default:
                return NetworkType.UNKNOWN;
        }
    }
}
