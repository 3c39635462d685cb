/*
 * Forwards one SIM's call-state changes and call-end causes to listeners, each tagged with that
 * SIM's subscription id. start chooses the events: call state always, and the two disconnect-cause
 * events only on API 30 and up when DeviceInfo says IMS may be queried.
 */
package com.tm.events;

import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ims.ImsReasonInfo;

import com.tm.device.network.SimInfo;
import com.tm.device2.DeviceInfo;

/**
 * Call state of one SIM and, from API 30 where the app may read them, the causes of a call's end.
 */
public class CallStateMonitor extends PhoneStateMonitor<PhoneEventListener> {
    public CallStateMonitor(SimInfo sim) {
        super(sim);
    }

    @Override
    public void onCallStateChanged2(int state, String incomingNumber) {
        for (PhoneEventListener listener : getListeners()) {
            listener.onStateChanged(state, incomingNumber, telephony.getSubscriptionId());
        }
    }

    @Override
    public void onCallDisconnectCauseChanged2(int disconnectCause, int preciseDisconnectCause) {
        for (PhoneEventListener listener : getListeners()) {
            listener.onDisconnectCauseChanged(disconnectCause, preciseDisconnectCause, telephony.getSubscriptionId());
        }
    }

    @Override
    public void onImsCallDisconnectCauseChanged2(ImsReasonInfo imsReasonInfo) {
        for (PhoneEventListener listener : getListeners()) {
            listener.onImsFailure(imsReasonInfo, telephony.getSubscriptionId());
        }
    }

    @Override
    public void start() {
        addFlag(PhoneStateListener.LISTEN_CALL_STATE);
        // The version check comes first, so canQueryIms is asked only from API 30 on. The choice
        // holds until the next start, so a permission granted later takes effect only after a
        // restart.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.R && DeviceInfo.getInstance().canQueryIms()) {
            addFlag(PhoneStateListener.LISTEN_CALL_DISCONNECT_CAUSES);
            addFlag(PhoneStateListener.LISTEN_IMS_CALL_DISCONNECT_CAUSES);
        }
    }

    @Override
    public void stop() {
        // All three flags are removed, including any that start left out.
        removeFlag(PhoneStateListener.LISTEN_CALL_STATE);
        removeFlag(PhoneStateListener.LISTEN_CALL_DISCONNECT_CAUSES);
        removeFlag(PhoneStateListener.LISTEN_IMS_CALL_DISCONNECT_CAUSES);
    }
}
