/*
 * Receives the call state, signal, IMS failure and disconnect-cause events of one SIM, each with
 * its subscription id. The disconnect callback has an empty default, so implementations may leave
 * it out.
 */
package com.tm.events;

import android.telephony.ims.ImsReasonInfo;

/**
 * Call events of one SIM.
 */
public interface PhoneEventListener {
    void onStateChanged(int state, String phoneNumber, int subId);

    void onSignalEvent(int subId, int timeUs, int percent);

    void onImsFailure(ImsReasonInfo reasonInfo, int subId);

    /**
     * The causes the platform gives when a call ends (API 30+).
     */
    default void onDisconnectCauseChanged(int disconnectCause, int preciseDisconnectCause, int subId) {
    }
}
