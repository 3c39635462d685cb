/*
 * Answers network questions from the SDK's device facades. Service state and operator come from
 * DeviceInfo's facade of the default SIM, the active connection from the Monitor's ConnectionInfo,
 * and two system settings through the context. Nothing is cached, so each call reads the current
 * state. DeviceInfo and Monitor must be set up before any method here is called.
 */
package com.tm.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tm.device.OperatorInfo;
import com.tm.device.network.SimInfo;
import com.tm.device2.DeviceInfo;
import com.tm.monitoring.Monitor;
import com.tm.network.NetworkInfo2;

/**
 * The network and operator of the default SIM, read when asked.
 */
public class CellInfoProvider {

    /**
     * Never null: the default state when the service state cannot be read.
     */
    public static NetworkInfo2 getNetworkState() {
        return DeviceInfo.getSimInfo().getServiceStateInfo();
    }

    public static int getRawNetworkType() {
        return getNetworkState().getRawNetworkType();
    }

    public static int getNetworkTypeCode() {
        return getNetworkState().getNetworkType();
    }

    /**
     * A new object on each call, so callers may change it.
     */
    public static OperatorInfo getOperatorInfo() {
        return getOperatorInfo(DeviceInfo.getSimInfo());
    }

    public static OperatorInfo getOperatorInfo(SimInfo simInfo) {
        // Always tagged NETWORK and filled from the network operator, whichever SIM facade is
        // passed; an operator code that cannot be parsed leaves MCC and MNC at -1.
        final OperatorInfo operatorInfo = new OperatorInfo(OperatorInfo.Source.NETWORK);
        operatorInfo.setOperator(simInfo.getNetworkOperator());
        operatorInfo.setOperatorName(simInfo.getNetworkOperatorName());
        operatorInfo.setCountryIso(simInfo.getNetworkCountryIso());
        return operatorInfo;
    }

    /**
     * Null when the SIM's roaming state is unknown.
     */
    public static Boolean isRoaming(SimInfo simInfo) {
        return simInfo.isNetworkRoaming();
    }

    public static boolean isMobileConnected(boolean orConnecting) {
        // Checks only the active network, so this is false while Wi-Fi is active even if mobile
        // data is also up.
        return Monitor.getInstance().getConnectionInfo().isMobileConnected(orConnecting);
    }

    /**
     * Whether mobile data is connected (or, with orConnecting, connecting), whichever network is
     * the active one.
     */
    public static boolean isCellularAvailable(boolean orConnecting) {
        final int state = DeviceInfo.getSimInfo().getDataState();
        // && binds tighter than ||, so CONNECTED always counts and CONNECTING counts only when
        // orConnecting is set.
        return state == TelephonyManager.DATA_CONNECTED || orConnecting && state == TelephonyManager.DATA_CONNECTING;
    }

    /**
     * The system's background data setting.
     */
    @SuppressWarnings("deprecation")
    public static boolean isBackgroundDataEnabled() {
        return ((ConnectivityManager) Monitor.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getBackgroundDataSetting();
    }

    public static boolean isWifiConnected() {
        return Monitor.getInstance().getConnectionInfo().isWifiConnected();
    }

    /**
     * The radio is off in airplane mode.
     */
    public static boolean isRadioOn() {
        // A missing setting reads as 0, which counts as radio on; any other value means airplane
        // mode.
        return Settings.Global.getInt(Monitor.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
    }

    /**
     * Whether the service state of the default SIM could be read.
     */
    public static boolean hasCellInfo() {
        return getNetworkState().serviceState != null;
    }
}
