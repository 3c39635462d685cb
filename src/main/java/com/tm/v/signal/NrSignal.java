package com.tm.v.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthNr;
import android.telephony.SignalStrength;

import com.tm.network.NetworkInfo2;
import com.tm.core.CellInfoProvider;
import com.tm.device2.DeviceInfo;
import com.tm.json.JsonMessage;

import java.util.List;

/**
 * Representation of a signal strength received from a signal strength or cell
 * info.
 *
 * @see CellSignalStrengthNr
 */
@TargetApi(Build.VERSION_CODES.Q)
public class NrSignal extends CellSignal {

    /**
     * Only asuLevel and dbm start at 99. The other fields stay 0 unless the cell info constructor
     * read them, and the report then shows 0 for them.
     */
    public int asuLevel;
    public int dbm = 99;
    public int csiRsrp;
    public int csiRsrq;
    public int csiSinr;
    public int ssRsrp;
    public int ssRsrq;
    public int ssSinr;
    public int level;

    /**
     * Creates a new representation.
     *
     * @param pNetworkState
     *            the current network state, must not be <code>null</code>
     * @param pToString
     *            the description of the signal, may be <code>null</code> or
     *            empty string
     */
    public NrSignal(NetworkInfo2 pNetworkState, String pToString) {
	super(pNetworkState, pToString);
	asuLevel = 99;
    }

    /**
     * Creates a new representation.
     *
     * @param pStrength
     *            the signal to be translated, may be <code>null</code>
     */
    public NrSignal(SignalStrength pStrength, NetworkInfo2 pNetworkState) {
	this(pNetworkState, (pStrength != null) ? pStrength.toString()
	    : "");
	// The dBm of the NR strength the object holds (from API 29); without one it stays unavailable.
	if (pStrength != null && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q) {
	    final List<CellSignalStrengthNr> nr = pStrength.getCellSignalStrengths(CellSignalStrengthNr.class);
	    if (!nr.isEmpty()) {
		this.dbm = nr.get(0).getDbm();
	    }
	}
    }

    /**
     * Creates a new representation for API level 29 and higher.
     *
     * @param pStrength
     *            the signal to be translated, may be <code>null</code>
     */
    public NrSignal(CellSignalStrengthNr pStrength) {
	this(CellInfoProvider.getNetworkState(), (pStrength != null) ? pStrength.toString()
	    : "");
	if (pStrength != null) {
	    this.asuLevel = pStrength.getAsuLevel();
	    // getSignalLevel and isUnavailable depend on dbm alone.
	    this.dbm = pStrength.getDbm();
	    this.csiRsrp = pStrength.getCsiRsrp();
	    this.csiRsrq = pStrength.getCsiRsrq();
	    this.csiSinr = pStrength.getCsiSinr();
	    this.ssRsrp = pStrength.getSsRsrp();
	    this.ssRsrq = pStrength.getSsRsrq();
	    this.ssSinr = pStrength.getSsSinr();
	    this.level = pStrength.getLevel();
	}
    }

    @Override
    public JsonMessage toDetailReport() {
	JsonMessage msg = super.toDetailReport();
	// Key "NRsig" holds the description text. The numeric fields follow under their own keys.
	msg.put(SignalType.NR.getCode(), toString());
	msg.put("asu", asuLevel);
	msg.put("dbm", dbm);
	msg.put("csiRsrp", csiRsrp);
	msg.put("csiRsrq", csiRsrq);
	msg.put("csiSinr", csiSinr);
	msg.put("ssRsrp", ssRsrp);
	msg.put("ssRsrq", ssRsrq);
	msg.put("ssSinr", ssSinr);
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
