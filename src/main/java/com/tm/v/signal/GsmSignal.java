package com.tm.v.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.SignalStrength;

import com.tm.network.NetworkInfo2;
import com.tm.core.CellInfoProvider;
import com.tm.device2.DeviceInfo;
import com.tm.json.JsonMessage;
import com.tm.radio.SignalLevelCalc;

/**
 * Representation of a signal strength received from a signal strength or cell info.
 * 
 * <p>
 * Gets populated from {@link SignalStrength} <i>or</i> {@link CellSignalStrengthGsm}.
 */
public class GsmSignal extends CellSignal {

    /**
     * Value used if the signal strength cannot be determined.
     */
    private static final int DEFAULT_SIGNAL_VALUE = 99;

    /**
     * 99 marks "not determined" for both fields. isUnavailable looks at dbm only.
     */
    public int dbm = DEFAULT_SIGNAL_VALUE;
    public int asuLevel = DEFAULT_SIGNAL_VALUE;
    /**
     * -1 means no timing advance was read; the report then omits "ta".
     */
    public int timingAdvance = -1;

    /**
     * Creates a new representation.
     *
     * @param pNetworkState the current network state, must not be <code>null</code>
     * @param pToString     the description of the signal, may be <code>null</code> or
     *                      empty string
     */
    public GsmSignal(NetworkInfo2 pNetworkState, String pToString) {
	super(pNetworkState, pToString);
    }

    /**
     * Creates a new representation.
     *
     * @param pStrength the signal to be translated, may be <code>null</code>
     */
    public GsmSignal(SignalStrength pStrength, NetworkInfo2 pNetworkState) {
	this(pNetworkState, (pStrength != null) ? pStrength.toString()
		: "");
	if (pStrength != null) {
	    // The raw value is kept as reported, including -1 and 99.
	    this.asuLevel = pStrength.getGsmSignalStrength();
	    this.dbm = computeDbm(pStrength);
	}
    }

    /**
     * Creates a new representation from a connected cell.
     *
     * @param pStrength the signal to be translated, may be <code>null</code>
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public GsmSignal(CellSignalStrengthGsm pStrength) {
	this(CellInfoProvider.getNetworkState(), (pStrength != null) ? pStrength.toString()
		: "");
	if (pStrength != null) {
	    this.asuLevel = pStrength.getAsuLevel();
	    // Taken as reported, without the range check that computeDbm applies.
	    this.dbm = pStrength.getDbm();
	    readTimingAdvance(pStrength);
	}
    }

    /**
     * Reads the timing advance value available from Android API 26.
     *
     * @param pStrength - GSM cell information including timing advance in API 26
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final void readTimingAdvance(CellSignalStrengthGsm pStrength) {
	// getTimingAdvance exists only from API 26. On older devices the field stays -1.
	if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.O) {
	    timingAdvance = pStrength.getTimingAdvance();
	}
    }

    @Override
    public JsonMessage toDetailReport() {
	JsonMessage msg = super.toDetailReport();
	// The report carries the ASU value, not dBm, under "sg".
	msg.put(SignalType.GSM.getCode(), asuLevel);
	if (timingAdvance > -1) {
	    msg.put("ta", timingAdvance);
	}
	return msg;
    }

    public final int computeDbm(SignalStrength pStrength) {
	int gsmDbm = DEFAULT_SIGNAL_VALUE;
	if (!(pStrength.getGsmSignalStrength() == -1 || pStrength
		.getGsmSignalStrength() == 99)) {
	    // dBm = 2 * ASU - 113. For example, ASU 20 gives -73 dBm and ASU 31 gives -51 dBm.
	    gsmDbm = pStrength.getGsmSignalStrength() * 2 - 113;
	}

	// Any result at -1 or above, or at -113 or below, is replaced. That includes the default 99
	// and ASU 0, which gives -113. The replacement is parsed from the description with the bounds
	// -40 and -113.
	if (gsmDbm >= -1 || gsmDbm <= -113) {
	    // out of range: take the value from the signal description
	    gsmDbm = SignalLevelCalc.parseDbm(pStrength.toString(), -40, -113);
	}
	return gsmDbm;
    }

    @Override
    public int getSignalLevel() {
	return dbm;
    }

    @Override
    public boolean isUnavailable() {
	return (dbm == DEFAULT_SIGNAL_VALUE);
    }

}
