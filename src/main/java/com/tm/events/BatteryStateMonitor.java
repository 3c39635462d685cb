/*
 * Forwards one SIM's data-activity reports to listeners, tagged with that SIM's subscription id;
 * start and stop toggle LISTEN_DATA_ACTIVITY.
 */
package com.tm.events;

import android.telephony.PhoneStateListener;

import com.tm.device.network.SimInfo;

public class BatteryStateMonitor extends PhoneStateMonitor<BatteryListener> {
    public BatteryStateMonitor(SimInfo sim) {
        super(sim);
    }

    @Override
    public void onDataActivity2(int direction) {
        for (BatteryListener listener : getListeners()) {
            // The id is read from the facade at each report rather than stored.
            listener.onDataActivity(direction, telephony.getSubscriptionId());
        }
    }

    @Override
    public void start() {
        addFlag(PhoneStateListener.LISTEN_DATA_ACTIVITY);
    }

    @Override
    public void stop() {
        removeFlag(PhoneStateListener.LISTEN_DATA_ACTIVITY);
    }
}
