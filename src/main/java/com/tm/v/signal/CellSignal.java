package com.tm.v.signal;

import android.telephony.CellInfo;
import android.telephony.SignalStrength;

import com.tm.network.NetworkInfo2;
import com.tm.core.CellInfoProvider;
import com.tm.time.Clock;
import com.tm.cell.CellSnapshot.ConnectionType;
import com.tm.device.OperatorInfo;
import com.tm.device.config.CellConfigFactory;
import com.tm.json.JsonMessage;

import java.util.HashSet;

/**
 * Representation of a signal strength received from a signal strength or cell
 * info object. Keeps the reported signal strength and the recording timestamps
 * and network state.
 */
public abstract class CellSignal {

    /**
     * The different signal types in the json report.
     */
    public enum SignalType {

	/**
	 * Signal type is unknown.
	 */
	UNKNOWN("na"),

	/**
	 * Signal strength for a GSM network,
	 */
	GSM("sg"),

	/**
	 * Signal strength for a WCDMA network,
	 */
	WCDMA("sg"),

	/**
	 * Signal strength for a LTE network.
	 */
	LTE("LTEsig2"),

	/**
	 * Signal strength for a CDMA network.
	 */
	CDMA("s1"),

	/** Signal strength for a 5G NR network. */
	NR("NRsig"),

	/** Signal strength for a TD-SCDMA network. */
	TDSCDMA("TDSCDMAsig");

	/**
	 * Key for this type in the report. GSM and WCDMA share "sg", so the key alone does not tell
	 * those two apart.
	 */
	public String code;

	SignalType(String pCode) {
	    code = pCode;
	}

	/**
	 * Returns the code to identify the signal type in the report.
	 * 
	 * @return a non <code>null</code> string
	 */
	public String getCode() {
	    return code;
	}
    }

    public final NetworkInfo2 networkState;

    public final String description;
    public final long timestamp;

    /**
     * Timestamp supplied by the operating system in milliseconds, -1 if it is
     * missing.
     */
    public long osTimestamp = -1;

    /**
     * Replaced in the constructor by the set CellConfigFactory returns for the operator.
     * getConnectionTypes hands out this same instance.
     */
    public HashSet<ConnectionType> connectionTypes = new HashSet<>();
    public OperatorInfo operatorInfo;

    /**
     * Creates a new cell signal.
     * 
     * @param pNetworkState
     *            the associated network state for this signal
     * @param pDescription
     *            a short description of the signal
     */
    public CellSignal(NetworkInfo2 pNetworkState, String pDescription) {
		super();
		networkState = pNetworkState;
		description = pDescription;
		connectionTypes.add(ConnectionType.UNKNOWN);
		// Taken once, before subclasses fill in their values, so it marks when the object was
		// created, not when the radio measured. The OS measurement time goes into osTimestamp.
		timestamp = Clock.now();

		// The operator must be read before the connection types, because the types are looked up
		// for it. setOperatorInfo can replace it later; connectionTypes is not recomputed then.
		operatorInfo = CellInfoProvider.getOperatorInfo();

		connectionTypes = CellConfigFactory.createConnectionTypes(operatorInfo);
	}

    /**
     * Creates a signal from the new cell info API.
     * 
     * @param pCellInfo
     *            the cell info object, may be <code>null</code>
     * @return a non <code>null</code> signal strength object
     */
    public static CellSignal fromCellInfo(CellInfo pCellInfo) {
	return SignalFactory.fromCellInfo(pCellInfo);
    }

    /**
     * Creates a new signal with an undefined signal strength.
     * 
     * @return a non <code>null</code> signal strength object whose
     *         {@link #isUnavailable()} method returns <code>true</code>
     * @see #isUnavailable()
     */
    public static CellSignal createUnknown() {
	return SignalFactory.createUnknown();
    }

    /**
     * Converts the deprecated signal strength to a cell signal.
     * 
     * @param pSignalStrength
     *            the signal strength, may <code>null</code>
     * @return a non <code>null</code> signal
     */
    public static CellSignal fromSignalStrength(SignalStrength pSignalStrength) {
	return SignalFactory.fromSignalStrength(pSignalStrength);
    }

    /**
     * Sets the operator which was known at reporting time.
     * 
     * @param pOperatorInfo
     *            the operator, may be <code>null</code>
     */
    public void setOperatorInfo(OperatorInfo pOperatorInfo) {
	operatorInfo = pOperatorInfo;
    }

    /**
     * Gets the operator which was known at reporting time.
     * 
     * @return the operator, may be <code>null</code>
     */
    public OperatorInfo getOperatorInfo() {
	return operatorInfo;
    }

    /**
     * The time in milliseconds when the signal was created.
     *
     * @return the creation time
     */
    public long getTimestamp() {
	return timestamp;
    }

    /**
     * Sets a timestamp supplied by the operating system in milliseconds.
     *
     * @param osTimestamp in milliseconds
     */
    public void setOsTimestamp(long osTimestamp) {
		this.osTimestamp = osTimestamp;
	}

    /**
     * Returns the state of the cell when the signal was received.
     * 
     * @return non <code>null</code> value
     */
    public NetworkInfo2 getNetworkState() {
	return networkState;
    }

    /**
     * Returns the signal in a JSON report.
     * 
     * @return an object that represents the signal in the report
     */
    public JsonMessage toSignalReport() {
	JsonMessage msg = new JsonMessage();
	// Subclasses override toDetailReport, not this method, so every signal type is wrapped the
	// same way under "rosig".
	msg.put("rosig", toDetailReport());
	return msg;
    }

    /**
     * Returns the signal details in a JSON report.
     * 
     * @return an object that represents the signal details in the report
     */
    public JsonMessage toDetailReport() {
	JsonMessage msg = new JsonMessage();
	// "tsOs" stays -1 unless SignalFactory.applyTimestamp set it, which happens only on API 30 and
	// higher.
	msg.putDate("ts", timestamp);
	msg.put("tsOs", osTimestamp);
	// networkState is dereferenced here, so the constructor needs a non-null state for the report
	// to work.
	msg.put("nwt", networkState.getNetworkType());
	msg.put("ntraw", networkState.getRawNetworkType());
	msg.put("tostring", description);
	return msg;
    }

    @Override
    public String toString() {
	return description;
    }

    /**
     * Returns the set of connection types of this signal.
     * 
     * @return A non <code>null</code> value of connection types
     */
    public HashSet<ConnectionType> getConnectionTypes() {
	// This is the live set, not a copy. Changes made through it are seen by hasConnectionType.
	return connectionTypes;
    }

    /**
     * Returns <code>true</code> if the given connection type is contained in
     * the connection types of this signal.
     * 
     * @param pConnectionType
     *            the connection type, must not be <code>null</code>
     * 
     * @return <code>true</code> if the type is contained, otherwise
     *         <code>false</code>
     */
    public boolean hasConnectionType(ConnectionType pConnectionType) {
	return connectionTypes.contains(pConnectionType);
    }

    /**
     * Returns <code>true</code> if no valid signal could be read from the
     * device.
     * 
     * @return <code>true</code> if the signal has an invalid state, otherwise
     *         <code>false</code>
     */
    public abstract boolean isUnavailable();

    /**
     * Returns the signal level in dBm. If the value could not be determined, 99
     * is returned.
     * 
     * @return the signal level, may be 99
     * @see #isUnavailable()
     */
    public abstract int getSignalLevel();
}
