/*
 * Receives a converted cell signal together with the subscription it belongs to.
 */
package com.tm.events;

import com.tm.v.signal.CellSignal;

public interface SignalStrengthListener {
    void onSignalStrengthChanged(CellSignal cellSignal, int subscriptionID);
}
