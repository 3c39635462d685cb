/*
 * Forwards one SIM's data-connection state changes to listeners, tagged with its subscription id;
 * start and stop toggle LISTEN_DATA_CONNECTION_STATE.
 */
package com.tm.events;

import android.telephony.PhoneStateListener;

import com.tm.device.network.SimInfo;

public class DataConnectionMonitor extends PhoneStateMonitor<DataConnectionListener> {
    public DataConnectionMonitor(SimInfo sim) {
        super(sim);
    }

    @Override
    public void onDataConnectionStateChanged2(int state) {
        for (DataConnectionListener listener : getListeners()) {
            // The id is read from the SIM facade at each change.
            listener.onDataConnectionStateChanged(state, telephony.getSubscriptionId());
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
