/*
 * Pairs a ServiceState with a network type code that is resolved once, at construction. On R and
 * later the code comes from the state's registrations, before R from the default SIM, and when
 * there is no state it is UNKNOWN. The derived getters map that raw code through NetworkCodeEntry,
 * so a code the table does not list reads as UNKNOWN with an unknown class.
 */
package com.tm.network;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.AccessNetworkConstants;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.device2.DeviceInfo;
import com.tm.network.NetworkType.NetworkCodeEntry;
import com.tm.network.NetworkType.NetworkClass;

/**
 * A service state and the radio network type it was read with.
 */
public class NetworkInfo2 {

    /**
     * Null for the default state, which has network type UNKNOWN.
     */
    public final ServiceState serviceState;
    public final int rawNetworkType;

    public NetworkInfo2(ServiceState serviceState) {
        this.serviceState = serviceState;
        // The type is fixed here, so an existing instance does not reflect a later change of the
        // SIM's network type.
        this.rawNetworkType = serviceState == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN
                : DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.R ? readNetworkType(serviceState)
                // before R a service state names no network type; the default SIM's is taken
                : DeviceInfo.getSimInfo().getNetworkType();
    }

    public static NetworkInfo2 getDefault() {
        return new NetworkInfo2(null);
    }

    /**
     * The technology of the mobile data registration, else of the voice registration.
     */
    @TargetApi(Build.VERSION_CODES.R)
    public static int readNetworkType(ServiceState serviceState) {
        int voiceType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        for (NetworkRegistrationInfo info : serviceState.getNetworkRegistrationInfoList()) {
            // Only WWAN registrations count; WLAN registrations are skipped.
            if (info.getTransportType() != AccessNetworkConstants.TRANSPORT_TYPE_WWAN) {
                continue;
            }
            // The first packet-switched WWAN registration with a known technology is returned
            // immediately.
            if ((info.getDomain() & NetworkRegistrationInfo.DOMAIN_PS) != 0
                    && info.getAccessNetworkTechnology() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                return info.getAccessNetworkTechnology();
            }
            // A circuit-switched registration is kept as the fallback. If there are several, the
            // last one wins, and its technology may itself be UNKNOWN.
            if ((info.getDomain() & NetworkRegistrationInfo.DOMAIN_CS) != 0) {
                voiceType = info.getAccessNetworkTechnology();
            }
        }
        // Example: CS on GSM with PS UNKNOWN returns GSM (16), and no WWAN registration at all
        // returns UNKNOWN (0).
        return voiceType;
    }

    /**
     * The network type as the platform gave it.
     */
    public int getRawNetworkType() {
        return rawNetworkType;
    }

    public NetworkCodeEntry getNetworkCodeEntry() {
        return NetworkCodeEntry.fromCode(rawNetworkType);
    }

    /**
     * The code of the known network type, 0 (UNKNOWN) for any other.
     */
    public int getNetworkType() {
        return getNetworkCodeEntry().getCode();
    }

    public NetworkClass getNetworkClass() {
        return getNetworkCodeEntry().getNetworkClass();
    }

    public boolean isCdma() {
        // True only for the six entries listed. A raw code missing from the table resolves to
        // UNKNOWN and returns false.
        switch (getNetworkCodeEntry()) {
            case CDMA:
            case RTT:
            case EVDO_0:
            case EVDO_A:
            case EVDO_B:
            case EHRPD:
                return true;
            default:
                return false;
        }
    }
}
