/*
 * Turns one SIM's cell-location and signal-strength reports into the SDK's cell and signal types,
 * and forwards them to listeners with that SIM's subscription id.
 */
package com.tm.events;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.tm.cell.CellLocationInfo;
import com.tm.core.CellInfoProvider;
import com.tm.device.network.SimInfo;
import com.tm.monitoring.Monitor;
import com.tm.v.signal.CellSignal;

/**
 * The serving cell and its signal of one SIM.
 */
public class CellEventMonitor extends PhoneStateMonitor<CellEventListener> {
    public CellEventMonitor(SimInfo sim) {
        super(sim);
    }

    @Override
    public void onCellLocationChanged2(CellLocation location) {
        // The operator is read from this SIM's network getters at each change, and one converted
        // cell goes to all listeners.
        final CellLocationInfo cell = CellLocationInfo.fromCellLocation(location, CellInfoProvider.getOperatorInfo(telephony));
        for (CellEventListener listener : getListeners()) {
            listener.onCellLocationChanged(cell, telephony.getSubscriptionId());
        }
    }

    @Override
    public void onSignalStrengthsChanged2(SignalStrength signalStrength) {
        // A failure in the conversion or in any listener is logged and ends this round, so later
        // listeners miss this signal.
        try {
            final CellSignal signal = CellSignal.fromSignalStrength(signalStrength);
            for (CellEventListener listener : getListeners()) {
                listener.onCellSignalChanged(signal, telephony.getSubscriptionId());
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    @Override
    public void start() {
        // start subscribes to both events together, and stop removes both.
        addFlag(PhoneStateListener.LISTEN_CELL_LOCATION);
        addFlag(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void stop() {
        removeFlag(PhoneStateListener.LISTEN_CELL_LOCATION);
        removeFlag(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
}
