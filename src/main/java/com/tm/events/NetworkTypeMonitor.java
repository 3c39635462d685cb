/*
 * Reports changes of the radio network type to NetworkTypeListener observers. start takes a
 * snapshot of the current type from Monitor's RadioState and subscribes to the RoObserver for
 * cell, intent and display events. Service intents, cell location changes and display-on each
 * trigger a fresh read, and listeners are called only when the type differs from the stored value.
 */
package com.tm.events;

import android.content.Intent;

import com.tm.cell.CellLocationInfo;
import com.tm.v.signal.CellSignal;
import com.tm.monitoring.Monitor;
import com.tm.radio.RadioState;

public class NetworkTypeMonitor extends BaseEventSource<NetworkTypeListener> implements IntentListener, CellEventListener, DisplayStateListener {
    public RadioState.NetworkType networkType = RadioState.NetworkType.UNKNOWN;

    @Override
    public void start() {
        // The baseline taken at start means the first event notifies only if the type has changed
        // since then.
        networkType = Monitor.getInstance().getRadioState().getNetworkType();
        final RoObserver observer = Monitor.getInstance().getRoObserver();
        // Without an observer no events arrive, and only the snapshot is taken.
        if (null != observer) {
            // The casts select the addListener overload for each listener interface; stop removes
            // with the same three casts.
            observer.addListener((CellEventListener) this);
            observer.addListener((IntentListener) this);
            observer.addListener((DisplayStateListener) this);
        }
    }

    @Override
    public void stop() {
        final RoObserver observer = Monitor.getInstance().getRoObserver();
        if (null != observer) {
            observer.removeListener((CellEventListener) this);
            observer.removeListener((IntentListener) this);
            observer.removeListener((DisplayStateListener) this);
        }
    }

    @Override
    public void onCellSignalChanged(CellSignal signal, int subId) {
        // Do nothing...
    }

    @Override
    public void onServiceIntent(Intent intent) {
        updateNetworkType();
    }

    @Override
    public void onDisplayOn(DeviceState.DisplayState state) {
        updateNetworkType();
    }

    @Override
    public void onDisplayOff(DeviceState.DisplayState state) {
        // Do nothing...
    }

    @Override
    public void onCellLocationChanged(CellLocationInfo cell, int subId) {
        updateNetworkType();
    }

    public final void updateNetworkType() {
        try {
            final RadioState.NetworkType currentNetType = Monitor.getInstance().getRadioState().getNetworkType();
            // Repeated triggers that return the same type do nothing; only a differing value is
            // stored and reported.
            if (networkType != currentNetType) {
                networkType = currentNetType;
                onNetworkTypeChanged(currentNetType);
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    public void onNetworkTypeChanged(final RadioState.NetworkType networkType) {
        for (NetworkTypeListener networkTypeListener : getListeners()) {
            networkTypeListener.onNetworkTypeChanged(networkType);
        }
    }
}
