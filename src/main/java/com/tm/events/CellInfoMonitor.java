/*
 * Forwards one SIM's cell-info reports to listeners; start and stop toggle LISTEN_CELL_INFO.
 */
package com.tm.events;

import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;

import com.tm.device.network.SimInfo;

import java.util.List;

public class CellInfoMonitor extends PhoneStateMonitor<CellInfoListener> {
    public CellInfoMonitor(SimInfo sim) {
        super(sim);
    }

    @Override
    public void onCellInfoChanged2(List<CellInfo> cellInfo) {
        for (CellInfoListener listener : getListeners()) {
            // Every listener gets the same list instance and no subscription id, unlike the other
            // monitors.
            listener.onCellInfo(cellInfo);
        }
    }

    @Override
    public void start() {
        addFlag(PhoneStateListener.LISTEN_CELL_INFO);
    }

    @Override
    public void stop() {
        removeFlag(PhoneStateListener.LISTEN_CELL_INFO);
    }
}
