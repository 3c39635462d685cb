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

    void listenPhoneState(PhoneStateListener phoneStateListener, int events);

    String getNetworkOperator2();

    String getSimOperator();

    Boolean isNetworkRoaming();

    CellLocationInfo getCellLocationInfo();

    String getSubscriberId2();

    String getSubscriberIdForSubscription(int subscriptionId);

    String getDeviceId();

    String getDeviceIdForSlot(int simSlotIndex);

    int getDataActivity();

    int getSimState();

    String getSimCountryIso();

    String getSimOperatorName();

    String getNetworkCountryIso2();

    String getNetworkOperatorName2();

    int getNetworkType2();

    int getCallState();

    List<CellInfo> getAllCellInfo2();

    int getPhoneType();

    String getDeviceSoftwareVersion();

    boolean hasIccCard();

    int getDataState();

    String getMultiSimConfiguration();

    List<CellInfo> getRegisteredCellInfo();

    SimInfo forSubscription(int subId);

    int getSubscriptionId();

    boolean isDataEnabled();

    boolean hasCarrierPrivileges();

    void placeCall(String target);

    void endCall();

    NetworkInfo2 getServiceStateInfo();

    String getTypeAllocationCode2();

    String getTypeAllocationCodeForSlot(int slot);

    void requestCellInfoUpdate2(Executor executor, CellInfoListener cellInfoListener);

    CharSequence getSimCarrierName();

    void requestLocationUpdate();
}
