package com.tm.v.signal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;

import com.tm.network.NetworkInfo2;
import com.tm.network.NetworkType.NetworkCodeEntry;
import com.tm.core.CellInfoProvider;
import com.tm.device2.DeviceInfo;
import com.tm.monitoring.Monitor;

import java.util.List;

/**
 * Converts data instances into an {@link CellSignal} object.
 *
 */
public class SignalFactory {

    /**
     * Creates a new signal for the supplied signal strength. The radio type is
     * taken from the current network state.
     *
     * @param pStrength the signal strength, may be <code>null</code>
     * @return a non <code>null</code> representation
     */
    public static CellSignal fromSignalStrength (SignalStrength pStrength)
    {
	// The signal class is chosen from this one state.
	NetworkInfo2 networkState = CellInfoProvider.getNetworkState();

	// On API 29 and higher the per-technology strengths are tried first. A null result falls back
	// to the legacy getters. That covers an unknown class, no entry of the wanted type, or an
	// exception.
	if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q)
	{
	    CellSignal signal = fromNetworkStrengthApi29(networkState,
		pStrength);
	    if (signal == null)
		return fromNetworkStrength(networkState, pStrength);
	    return signal;
	}

	return fromNetworkStrength(networkState, pStrength);
    }

    public static CellSignal fromNetworkStrength (NetworkInfo2 pNetworkState, SignalStrength pStrength)
    {
	if (pStrength != null) {
	    // A network class not matched below ends in an unavailable signal that keeps the strength
	    // text.
	    switch (pNetworkState.getNetworkClass()) {
		case CLASS_4G:
		    return new LteSignal(pStrength, pNetworkState);
		case CLASS_5G:
		    return new NrSignal(pStrength, pNetworkState);
		case CLASS_3G:
		    // Within 3G, CDMA is checked before TD-SCDMA. Every other 3G network is treated as
		    // WCDMA.
		    if (pNetworkState.isCdma())
		    {
			return new CdmaSignal(pStrength, pNetworkState);
		    }
		    if (pNetworkState.getNetworkType() == NetworkCodeEntry.TD_SCDMA.getCode())
		    {
			return new TdscdmaSignal(pStrength, pNetworkState);
		    }

		    return new WcdmaSignal(pStrength, pNetworkState);
		case CLASS_2G:
		    if (pNetworkState.isCdma())
			return new CdmaSignal(pStrength, pNetworkState);
		    else
			return new GsmSignal(pStrength, pNetworkState);
	    }

	    return createUnknownForStrength(pNetworkState, pStrength);
	}
	// A null strength gives an unavailable signal with an empty description.
	return createUnknownFor(pNetworkState);
    }

    /**
     * Returns the specific signal information for API level 29 and higher. Returns <code>null</code> if the signal class is unknown.
     *
     * @param pNetworkState not <code>null</code> signal class
     * @param pStrength     signal strength info
     * @return specific signal instance or <code>null</code>
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static CellSignal fromNetworkStrengthApi29(NetworkInfo2 pNetworkState, SignalStrength pStrength) {
	// The version is checked again so that a direct call on an older device returns null rather
	// than reach the API 29 method.
	if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q && pStrength != null) {
	    switch (pNetworkState.getNetworkClass()) {
		case CLASS_4G:
		    return fromCellSignalStrengths(pStrength, CellSignalStrengthLte.class);
		case CLASS_5G:
		    return fromCellSignalStrengths(pStrength, CellSignalStrengthNr.class);
		case CLASS_3G:
		    if (pNetworkState.isCdma()) {
			return fromCellSignalStrengths(pStrength, CellSignalStrengthCdma.class);
		    } else if (pNetworkState.getNetworkType() == NetworkCodeEntry.TD_SCDMA.getCode()) {
			return fromCellSignalStrengths(pStrength, CellSignalStrengthTdscdma.class);
		    } else {
			return fromCellSignalStrengths(pStrength, CellSignalStrengthWcdma.class);
		    }
		case CLASS_2G:
		    if (pNetworkState.isCdma())
			return fromCellSignalStrengths(pStrength, CellSignalStrengthCdma.class);
		    else
			return fromCellSignalStrengths(pStrength, CellSignalStrengthGsm.class);
		default:
		    return null;
	    }
	}
	return null;
    }

    /**
     * Creates a specific signal instance based on the provided signal class value.
     *
     * @param pStrength    signal strength info
     * @param specificType specific signal class
     * @return specific signal instance of <code>null</code>
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static CellSignal fromCellSignalStrengths(SignalStrength pStrength, Class specificType) {
	try {
	    // Only the first entry of the list is used. A null or empty list leaves the signal null.
	    List<CellSignalStrength> cellSignalStrengths = pStrength.getCellSignalStrengths(specificType);
	    CellSignal signal = null;
	    if (cellSignalStrengths != null && !cellSignalStrengths.isEmpty()) {
		CellSignalStrength strength = cellSignalStrengths.get(0);
		if (strength instanceof CellSignalStrengthCdma) {
		    signal = new CdmaSignal((CellSignalStrengthCdma) strength);
		} else if (strength instanceof CellSignalStrengthGsm) {
		    signal = new GsmSignal((CellSignalStrengthGsm) strength);
		} else if (strength instanceof CellSignalStrengthWcdma) {
		    signal = new WcdmaSignal((CellSignalStrengthWcdma) strength);
		} else if (strength instanceof CellSignalStrengthTdscdma) {
		    signal = new TdscdmaSignal((CellSignalStrengthTdscdma) strength);
		} else if (strength instanceof CellSignalStrengthLte) {
		    signal = new LteSignal((CellSignalStrengthLte) strength);
		} else if (strength instanceof CellSignalStrengthNr) {
		    signal = new NrSignal((CellSignalStrengthNr) strength);
		}
	    }
	    // Also called with a null signal; applyTimestamp returns early then.
	    applyTimestamp(signal, pStrength);
	    return signal;
	} catch (Exception ex) {
	    Monitor.logException(ex);
	}
	return null;
    }

    /**
     * Sets the OS timestamp of the measurement to the created signal instance. Supported API 30 and higher.
     *
     * @param pSignal      new signal instance to apply the timestamp, may be <code>null</code>
     * @param signalSource signal source, may be <code>null</code>
     */
    @SuppressLint("NewApi")
    public static void applyTimestamp(CellSignal pSignal, final SignalStrength signalSource) {
	// getTimestampMillis exists only from API 30. Below that osTimestamp keeps its -1.
	if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.R) {
	    if (pSignal == null || signalSource == null) {
		return;
	    }
	    pSignal.setOsTimestamp(signalSource.getTimestampMillis());
	}
    }

    /**
     * Creates a new signal for the supplied cell info.
     *
     * @param pInfo the cell info instance, may be <code>null</code>
     * @return a non <code>null</code> representation
     */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static CellSignal fromCellInfo(CellInfo pInfo) {
		// A null cell info, or API below 18, gives an unavailable signal with an empty
		// description.
		if (pInfo != null && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			CellSignal signal;
			if (pInfo instanceof android.telephony.CellInfoGsm) {
				android.telephony.CellInfoGsm gsm = (android.telephony.CellInfoGsm) pInfo;
				signal = new GsmSignal(gsm.getCellSignalStrength());
			} else if (pInfo instanceof android.telephony.CellInfoWcdma) {
				android.telephony.CellInfoWcdma wcdma = (android.telephony.CellInfoWcdma) pInfo;
				signal = new WcdmaSignal(wcdma.getCellSignalStrength());
			} else if (pInfo instanceof android.telephony.CellInfoLte) {
				android.telephony.CellInfoLte lte = (android.telephony.CellInfoLte) pInfo;
				signal = new LteSignal(lte.getCellSignalStrength());
			} else if (pInfo instanceof android.telephony.CellInfoCdma) {
				android.telephony.CellInfoCdma cdma = (android.telephony.CellInfoCdma) pInfo;
				signal = new CdmaSignal(cdma.getCellSignalStrength());
			} else if (isNrCellInfo(pInfo)) {
				signal = nrFromCellInfo(pInfo);
			} else if (isTdscdmaCellInfo(pInfo)) {
				signal = tdscdmaFromCellInfo(pInfo);
			} else {
				// A cell info of an unrecognised type gives an unavailable signal whose
				// description is the cell info text.
				signal = createUnknownForCell(CellInfoProvider.getNetworkState(), pInfo);
			}
			return signal;
		}
		return createUnknownFor(CellInfoProvider.getNetworkState());
	}

    /**
     * Checks if the provided cell info is a 5G signal type. Android API version 29 required.
     *
     * @param pInfo cell info, not <code>null</code> data
     * @return <code>true</code> if the received cell data is provided in 5G
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static boolean isNrCellInfo(CellInfo pInfo) {
	return (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q && pInfo instanceof CellInfoNr);
    }

    /**
     * Creates a 5G signal from the provided cell info data.
     *
     * @param pInfo cell info, not <code>null</code> 5G data
     * @return detected 5G signal
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static NrSignal nrFromCellInfo(CellInfo pInfo) {
	// CellInfoNr declares its strength as the general CellSignalStrength type, so the type is
	// checked before the cast.
	if ((((CellInfoNr) pInfo).getCellSignalStrength()) instanceof CellSignalStrengthNr) {
	    return new NrSignal((CellSignalStrengthNr) ((CellInfoNr) pInfo).getCellSignalStrength());
	}
	return (NrSignal) createUnknown();
    }

    /**
     * Checks if the provided cell info is a TD-SCDMA signal type. Android API version 29 required.
     *
     * @param pInfo cell info, not <code>null</code> data
     * @return <code>true</code> if the received cell data is provided in TD-SCDMA
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static boolean isTdscdmaCellInfo(CellInfo pInfo) {
	return (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q && pInfo instanceof CellInfoTdscdma);
    }

    /**
     * Creates a TD-SCDMA signal from the provided cell info data.
     *
     * @param pInfo cell info, not <code>null</code> TD-SCDMA data
     * @return detected TD-SCDMA signal
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static TdscdmaSignal tdscdmaFromCellInfo(CellInfo pInfo) {
	if (((CellInfoTdscdma) pInfo).getCellSignalStrength() != null) {
	    return new TdscdmaSignal(((CellInfoTdscdma) pInfo).getCellSignalStrength());
	}
	return (TdscdmaSignal) createUnknown();
    }

    /**
     * Creates a new signal with an undefined signal strength.
     *
     * @return a non <code>null</code> signal strength object whose
     * {@link CellSignal#isUnavailable()} method returns <code>true</code>
     * @see CellSignal#isUnavailable()
     */
    public static CellSignal createUnknown() {
	// Uses the network state at call time.
	return createUnknownFor(CellInfoProvider.getNetworkState());
    }

    /**
     * Creates a new signal with an undefined signal strength for the supplied
     * network type.
     *
     * @param pNetworkState the network state at reporting time, must not be <code>null</code>
     * @return a non <code>null</code> signal strength object whose
     * {@link CellSignal#isUnavailable()} method returns <code>true</code>
     * @see CellSignal#isUnavailable()
     */
    public static CellSignal createUnknownFor(NetworkInfo2 pNetworkState) {
	return createUnknownSignal(pNetworkState, null, null);
    }

    /**
     * Creates a new signal with an undefined signal strength for the supplied network type.
     *
     * @param pNetworkState the network state at reporting time, must not be <code>null</code>
     * @param pCellInfo     the information for which the signal can be extracted to create the string data
     * @return a non <code>null</code> signal strength object whose
     * {@link CellSignal#isUnavailable()} method returns <code>true</code>
     * @see CellSignal#isUnavailable()
     */
    public static CellSignal createUnknownForCell(NetworkInfo2 pNetworkState, CellInfo pCellInfo) {
	return createUnknownSignal(pNetworkState, pCellInfo, null);
    }

    /**
     * Creates a new signal with an undefined signal strength for the supplied
     * network type.
     *
     * @param pNetworkState the network state at reporting time, must not be <code>null</code>
     * @param pStrength     the information for which the signal can be extracted to create the string data
     * @return a non <code>null</code> signal strength object whose
     * {@link CellSignal#isUnavailable()} method returns <code>true</code>
     * @see CellSignal#isUnavailable()
     */
    public static CellSignal createUnknownForStrength(NetworkInfo2 pNetworkState, SignalStrength pStrength) {
	return createUnknownSignal(pNetworkState, null, pStrength);
    }

    /**
     * Creates a new signal with an undefined signal strength for the supplied
     * network type.
     *
     * @param pNetworkState the network state at reporting time, must not be <code>null</code>
     * @param pCellInfo     the information for which the signal can be extracted to create the string data, if null <code>pStrength</code> is used
     * @param pStrength     the information for which the signal can be extracted to create the string data
     * @return a non <code>null</code> signal strength object whose
     * {@link CellSignal#isUnavailable()} method returns <code>true</code>
     * @see CellSignal#isUnavailable()
     */
    public static CellSignal createUnknownSignal(NetworkInfo2 pNetworkState, CellInfo pCellInfo, SignalStrength pStrength) {
	// Description precedence: the cell info text first, then the strength text, otherwise an empty
	// string.
	String signalString = pCellInfo != null ?
	    pCellInfo.toString() : pStrength != null ? pStrength.toString() : "";
	// Always unavailable with level 99, whatever the network state. It is none of the typed
	// subclasses, so instanceof checks against them are false.
	return new CellSignal(pNetworkState, signalString) {

	    @Override
	    public boolean isUnavailable() {
		return true;
	    }

	    @Override
	    public int getSignalLevel() {
		return 99;
	    }
	};
    }
}
