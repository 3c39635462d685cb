/*
 * Converts each platform SignalStrength into a CellSignal and hands it, with this SIM's
 * subscription ID, to every SignalStrengthListener. It listens only between start and stop,
 * through the LISTEN_SIGNAL_STRENGTHS flag.
 */
package com.tm.events;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.tm.device.network.SimInfo;
import com.tm.v.signal.CellSignal;
import com.tm.monitoring.Monitor;

public class SignalStrengthMonitor extends PhoneStateMonitor<SignalStrengthListener> {
    public SignalStrengthMonitor(SimInfo sim) {
        super(sim);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onSignalStrengthsChanged2(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged2(signalStrength);

        // A failure in the conversion or in a listener is logged, and listeners after a throwing
        // one miss that update.
        try {
            dispatchSignalStrength(CellSignal.fromSignalStrength(signalStrength));
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    @Override
    public void start() {
        addFlag(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void stop() {
        removeFlag(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public void dispatchSignalStrength(CellSignal cellSignal) {
        for (SignalStrengthListener listener : getListeners()) {
            // The subscription ID is read again for each listener call.
            listener.onSignalStrengthChanged(cellSignal, telephony.getSubscriptionId());
        }
    }
}
