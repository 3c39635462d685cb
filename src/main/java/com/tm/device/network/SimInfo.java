/*
 * Mirrors TelephonyManager's queries for one SIM behind an interface. DeviceInfo holds the facade
 * of the default SIM, and forSubscription gives the facade of another subscription id. The
 * monitors read it for the subscription id they attach to events, and CellInfoProvider builds
 * operator data from its network getters.
 */
package com.tm.device.network;

import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;

import com.tm.cell.CellLocationInfo;
import com.tm.events.CellInfoListener;
import com.tm.network.NetworkInfo2;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * The telephony facade of one SIM: the default one, or one subscription (forSubscription).
 */
public interface SimInfo {
    boolean hasMultipleSims();

    /**
     * events is a bitmask of PhoneStateListener LISTEN_ flags.
     */
    void listenPhoneState(PhoneStateListener phoneStateListener, int events);

    String getNetworkOperator();

    String getSimOperator();

    Boolean isNetworkRoaming();

    CellLocationInfo getCellLocationInfo();

    String getSubscriberId();

    String getSubscriberIdForSubscription(int subscriptionId);

    String getDeviceId();

    String getDeviceIdForSlot(int simSlotIndex);

    int getDataActivity();

    int getSimState();

    String getSimCountryIso();

    String getSimOperatorName();

    String getNetworkCountryIso();

    String getNetworkOperatorName();

    int getNetworkType();

    int getCallState();

    List<CellInfo> getAllCellInfo();

    int getPhoneType();

    String getDeviceSoftwareVersion();

    boolean hasIccCard();

    /**
     * CellInfoProvider compares this with TelephonyManager's DATA_CONNECTED and DATA_CONNECTING.
     */
    int getDataState();

    String getMultiSimConfiguration();

    List<CellInfo> getRegisteredCellInfo();

    /**
     * May return null, which CellConfigFactory treats as not registered.
     */
    SimInfo forSubscription(int subId);

    /**
     * The id that each monitor attaches to the events it forwards.
     */
    int getSubscriptionId();

    boolean isDataEnabled();

    boolean hasCarrierPrivileges();

    void placeCall(String target);

    void endCall();

    NetworkInfo2 getServiceStateInfo();

    String getTypeAllocationCode();

    String getTypeAllocationCodeForSlot(int slot);

    void requestCellInfoUpdate(Executor executor, CellInfoListener cellInfoListener);

    CharSequence getSimCarrierName();

    void requestLocationUpdate();
}
