/*
 * Forwards one SIM's data-connection callbacks (state and network type) to every WifiListener,
 * with the subscription id from the inherited telephony object. start and stop add and remove
 * LISTEN_DATA_CONNECTION_STATE on every API level.
 */
package com.tm.events;

import android.telephony.PhoneStateListener;

import com.tm.device.network.SimInfo;

public class WifiMonitor extends PhoneStateMonitor<WifiListener> {
    public WifiMonitor(SimInfo sim) {
        super(sim);
    }

    @Override
    public void onDataConnectionStateChangedWithNetworkType(int state, int networkType) {
        for (WifiListener listener : getListeners()) {
            listener.onDataConnectionChanged(state, networkType, telephony.getSubscriptionId());
        }
    }

    @Override
    public void start() {
        addFlag(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    @Override
    public void stop() {
        removeFlag(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }
}
