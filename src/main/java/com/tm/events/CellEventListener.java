/*
 * Receives signal and serving-cell changes, each with the subscription id of its SIM.
 */
package com.tm.events;

import com.tm.cell.CellLocationInfo;
import com.tm.v.signal.CellSignal;

public interface CellEventListener {
    void onCellSignalChanged(CellSignal cellSignal, int subId);

    void onCellLocationChanged(CellLocationInfo cellLocation, int subId);
}
