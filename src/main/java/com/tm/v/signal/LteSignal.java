package com.tm.v.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;

import com.tm.network.NetworkInfo2;
import com.tm.core.CellInfoProvider;
import com.tm.json.JsonMessage;
import com.tm.radio.SignalLevelCalc;

/**
 * Representation of a signal strength received from a signal strength or cell
 * info.
 * 
 * @see CellSignalStrengthLte
 */
public class LteSignal extends CellSignal {

    /**
     * Stays 99 until a strength is read. SignalLevelCalc decides the value otherwise.
     */
    public int signalLevel = 99;

    public int timingAdvance = -1;

    /**
     * Creates a new representation.
     * 
     * @param pNetworkState
     *            the current network state, must not be <code>null</code>
     * @param pToString
     *            the description of the signal, may be <code>null</code> or
     *            empty string
     */
    public LteSignal(NetworkInfo2 pNetworkState, String pToString) {
	super(pNetworkState, pToString);
    }

    /**
     * Creates a new representation.
     * 
     * @param pStrength
     *            the signal to be translated, may be <code>null</code>
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public LteSignal(CellSignalStrengthLte pStrength) {
	this(CellInfoProvider.getNetworkState(), (pStrength != null) ? pStrength.toString()
		: "");
	if (pStrength != null) {
	    signalLevel = SignalLevelCalc.getLteDbm(pStrength);
	    // Only this constructor reads the timing advance. Signals built from SignalStrength keep
	    // -1, so the report omits "ta".
	    timingAdvance = pStrength.getTimingAdvance();
	}
    }

    /**
     * Creates a new representation.
     * 
     * @param pStrength
     *            the signal to be translated, may be <code>null</code>
     */
    public LteSignal(SignalStrength pStrength, NetworkInfo2 pNetworkState) {
	this(pNetworkState, (pStrength != null) ? pStrength.toString()
		: "");
	if (pStrength != null) {
	    signalLevel = SignalLevelCalc.getLteDbm(pStrength);
	}
    }

    @Override
    public JsonMessage toDetailReport() {
	JsonMessage msg = super.toDetailReport();
	// The LTE entry holds the description text, not a number.
	msg.put(SignalType.LTE.getCode(), toString());
	if (timingAdvance > -1) {
	    msg.put("ta", timingAdvance);
	}
	return msg;
    }

    @Override
    public int getSignalLevel() {
	return signalLevel;
    }

    @Override
    public boolean isUnavailable() {
	// True when no strength was given, or when SignalLevelCalc returned 99.
	return (signalLevel == 99);
    }

}
