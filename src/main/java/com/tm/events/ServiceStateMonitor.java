/*
 * Wraps each ServiceState in a NetworkInfo2 and passes it, with this SIM's subscription ID, to
 * every RoObserverListener, listening only between start and stop through the LISTEN_SERVICE_STATE
 * flag.
 */
package com.tm.events;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.tm.device.network.SimInfo;
import com.tm.network.NetworkInfo2;

public class ServiceStateMonitor extends PhoneStateMonitor<RoObserverListener> {
    public ServiceStateMonitor(SimInfo sim) {
        super(sim);
    }

    @Override
    public void onServiceStateChanged2(ServiceState serviceState) {
        // One NetworkInfo2 is built per event and shared by all listeners.
        dispatchServiceState(new NetworkInfo2(serviceState));
    }

    public void dispatchServiceState(NetworkInfo2 networkInformation) {
        for (RoObserverListener listener : getListeners()) {
            listener.onServiceStateChanged(networkInformation, telephony.getSubscriptionId());
        }
    }

    @Override
    public void start() {
        addFlag(PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    @Override
    public void stop() {
        removeFlag(PhoneStateListener.LISTEN_SERVICE_STATE);
    }
}
