package com.tm.v.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.SignalStrength;

import com.tm.network.NetworkInfo2;
import com.tm.network.NetworkType.NetworkCodeEntry;
import com.tm.core.CellInfoProvider;
import com.tm.json.JsonMessage;

import java.util.Arrays;

/**
 * Representation of a signal strength received from a signal strength.
 * 
 * @see CellSignalStrengthCdma
 */
public class CdmaSignal extends CellSignal {

    /**
     * -1 marks a value that was not read. It is the default when no strength object was given.
     */
    public int cdmaDbm = -1;
    public int cdmaEcio = -1;
    public int evdoDbm = -1;
    public int evdoEcio = -1;
    public int evdoSnr = -1;

    /**
     * Creates a new representation.
     * 
     * @param pNetworkState
     *            the current network state, must not be <code>null</code>
     * @param pToString
     *            the description of the signal, may be <code>null</code> or
     *            empty string
     */
    public CdmaSignal(NetworkInfo2 pNetworkState, String pToString) {
	super(pNetworkState, pToString);
    }

    /**
     * Creates a new representation.
     * 
     * @param pStrength
     *            the signal to be translated, may be <code>null</code>
     */
    public CdmaSignal(SignalStrength pStrength, NetworkInfo2 pNetworkState) {
	this(pNetworkState, (pStrength != null) ? pStrength.toString()
		: "");
	if (pStrength != null) {
	    cdmaDbm = pStrength.getCdmaDbm();
	    cdmaEcio = pStrength.getCdmaEcio();
	    evdoDbm = pStrength.getEvdoDbm();
	    evdoEcio = pStrength.getEvdoEcio();
	    evdoSnr = pStrength.getEvdoSnr();
	}
    }

    /**
     * Creates a new representation from a connected cell.
     * 
     * @param pStrength
     *            the signal to be translated, may be <code>null</code>
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public CdmaSignal(CellSignalStrengthCdma pStrength) {
	this(CellInfoProvider.getNetworkState(), (pStrength != null) ? pStrength.toString()
		: "");
	if (pStrength != null) {
	    evdoDbm = pStrength.getEvdoDbm();
	    evdoEcio = pStrength.getEvdoEcio();
	    evdoSnr = pStrength.getEvdoSnr();
	    cdmaDbm = pStrength.getCdmaDbm();
	    cdmaEcio = pStrength.getCdmaEcio();
	}
    }

    @Override
    public int getSignalLevel() {
	final NetworkCodeEntry nwCode = getNetworkState().getNetworkCodeEntry();
	// Which reading counts depends on the network code read now. The EVDO variants use the EVDO
	// dBm. CDMA and RTT use the CDMA dBm. Any other code gives 99, which isUnavailable treats as
	// no signal.
	switch (nwCode) {
	case EVDO_0:
	case EVDO_A:
	case EVDO_B:
	    return evdoDbm;
	case CDMA:
	case RTT:
	    return cdmaDbm;
	default:
	    break;
	}
	return 99;
    }

    @Override
    public JsonMessage toDetailReport() {
	JsonMessage msg = super.toDetailReport();
	// Key "s1" holds the pair cdmaDbm#evdoDbm.
	msg.putList(SignalType.CDMA.getCode(),
		Arrays.asList(cdmaDbm, evdoDbm));
	msg.put("cdmaecio", cdmaEcio);
	msg.put("evdocio", evdoEcio);
	msg.put("evdosnr", evdoSnr);
	return msg;
    }

    @Override
    public boolean isUnavailable() {
	// Availability follows the current network code through getSignalLevel, not which fields were
	// filled.
	return getSignalLevel() == 99;
    }
}
