package com.tm.v.signal;

import android.telephony.CellInfo;

import com.tm.network.NetworkInfo2;
import com.tm.network.NetworkType.NetworkClass;
import com.tm.core.CellInfoProvider;
import com.tm.time.Clock;
import com.tm.cell.CellSnapshot;
import com.tm.cell.CellSnapshot.Source;
import com.tm.radio.SignalHistory;

import java.util.List;

/**
 * Stores and provides access the current signal strength information and the
 * different history caches.
 */

public class SignalTracker {

    /**
     * The SSC history gets every signal-strength update. The CIC history gets every signal taken
     * from cell info.
     */
    public SignalHistory sscHistory = new SignalHistory(true, "SSC");
    public SignalHistory cicHistory = new SignalHistory(false, "CIC");
    public CellSignal current = CellSignal.createUnknown();

    /**
     * @return the currently registered signal strength
     */
    public CellSignal getCurrent() {
	return current;
    }

    /**
     * Sets the current signal strength and updates the history.
     * 
     * @param pNewStrength
     *            the new signal strength, must not be <code>null</code>
     */
    public void update(CellSignal pNewStrength) {
	// Recorded in the SSC history even when the signal does not become current.
	trackSignal(pNewStrength, sscHistory);

	NetworkClass networkTypeNew = pNewStrength.getNetworkState()
		.getNetworkClass();
	// In effect this signal becomes current unless only the CIC history handles its network class.
	// Such a class takes its current value from cell info instead.
	if (sscHistory.handles(networkTypeNew)
		|| (!sscHistory.handles(networkTypeNew) && !cicHistory
			.handles(networkTypeNew))) {
	    setCurrent(pNewStrength);
	}
    }

    /**
     * Analyses the supplied information and updates the history if any signal is found.
     *
     * @param pCellInfo may be <code>null</code>
     */
	public void updateFromCellInfo(List<CellInfo> pCellInfo) {
	    if (pCellInfo == null) return;

	    // All snapshots of one batch share a single timestamp.
	    long ts = Clock.now();
	    for (CellInfo cellInfo : pCellInfo) {
		CellSnapshot cellSnapshot = new CellSnapshot(ts, cellInfo,
			Source.SIGNAL_STRENGTH);
		updateFromSnapshot(cellSnapshot);
	    }
	}

    public final void updateFromSnapshot(CellSnapshot pCellSnapshot) {
	if (pCellSnapshot == null)
	    return;
	// A snapshot without a signal is neither recorded nor made current.
	CellSignal signalFromCellInfo = pCellSnapshot.getSignalStrength();
	NetworkInfo2 currentNetworkState = CellInfoProvider.getNetworkState();
	if (signalFromCellInfo != null) {
	    trackSignal(signalFromCellInfo, cicHistory);
	    // This mirrors update(): the current value comes from cell info only for classes the CIC
	    // history handles and the SSC history does not. The class is read from the live network
	    // state, not from the snapshot.
	    if ((!sscHistory.handles(currentNetworkState.getNetworkClass()))
		    && cicHistory.handles(currentNetworkState.getNetworkClass()))
		setCurrent(signalFromCellInfo);
	}
    }

    public final void setCurrent(CellSignal pCurrent) {
	current = pCurrent;
    }

    public final void trackSignal(CellSignal pNewStrength, SignalHistory pHistory) {
	// A null history skips recording. pNewStrength must not be null.
	if (pHistory != null)
	    pHistory.addLevel(pNewStrength.getSignalLevel());

    }
}
