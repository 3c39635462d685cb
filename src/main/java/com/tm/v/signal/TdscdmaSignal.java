package com.tm.v.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.SignalStrength;

import com.tm.network.NetworkInfo2;
import com.tm.core.CellInfoProvider;
import com.tm.json.JsonMessage;

/**
 * Representation of a signal strength received from a signal strength or cell
 * info.
 *
 * @see CellSignalStrengthTdscdma
 */
@TargetApi(Build.VERSION_CODES.Q)
public class TdscdmaSignal extends CellSignal {

    public int asuLevel;
    /**
     * Only the cell info constructor sets dbm. Signals built from SignalStrength keep 99 and
     * report as unavailable.
     */
    public int dbm = 99;
    public int level;
    public int rscp;

    /**
     * Creates a new representation.
     *
     * @param pNetworkState
     *            the current network state, must not be <code>null</code>
     * @param pToString
     *            the description of the signal, may be <code>null</code> or
     *            empty string
     */
    public TdscdmaSignal(NetworkInfo2 pNetworkState, String pToString) {
	super(pNetworkState, pToString);
	// 99 marks an ASU value that was not read. level and rscp stay 0 in that case.
	asuLevel = 99;
    }

    /**
     * Creates a new representation.
     *
     * @param pStrength
     *            the signal to be translated, may be <code>null</code>
     */
    public TdscdmaSignal(SignalStrength pStrength, NetworkInfo2 pNetworkState) {
	this(pNetworkState, (pStrength != null) ? pStrength.toString()
	    : "");
	if (pStrength != null) {
	    this.asuLevel = pStrength.getGsmSignalStrength();
	}
    }

    /**
     * Creates a new representation for API level 29 and higher.
     *
     * @param pStrength
     *            the signal to be translated, may be <code>null</code>
     */
    public TdscdmaSignal(CellSignalStrengthTdscdma pStrength) {
	this(CellInfoProvider.getNetworkState(), (pStrength != null) ? pStrength.toString()
	    : "");
	if (pStrength != null) {
	    this.asuLevel = pStrength.getAsuLevel();
	    this.dbm = pStrength.getDbm();
	    this.rscp = pStrength.getRscp();
	    this.level = pStrength.getLevel();
	}
    }

    @Override
    public JsonMessage toDetailReport() {
	JsonMessage msg = super.toDetailReport();
	// Key "TDSCDMAsig" holds the description text. The numeric fields follow under their own keys.
	msg.put(SignalType.TDSCDMA.getCode(), toString());
	msg.put("asu", asuLevel);
	msg.put("dbm", dbm);
	// The report key is spelled "rcsp", and readers of the report match that spelling.
	msg.put("rcsp", rscp);
	msg.put("level", level);
	return msg;
    }

    @Override
    public int getSignalLevel() {
	return dbm;
    }

    @Override
    public boolean isUnavailable() {
	return (dbm == 99);
    }

}
