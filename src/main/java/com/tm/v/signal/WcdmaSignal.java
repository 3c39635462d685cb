package com.tm.v.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;

import com.tm.network.NetworkInfo2;
import com.tm.core.CellInfoProvider;
import com.tm.json.JsonMessage;
import com.tm.radio.SignalLevelCalc;

/**
 * Representation of a signal strength received from a signal strength or cell
 * info.
 */
public class WcdmaSignal extends CellSignal {

    /**
     * 99 marks "not determined" for both fields. isUnavailable looks at dbm only.
     */
    public int asuLevel = 99;
    public int dbm = 99;

    /**
     * Creates a new representation.
     * 
     * @param pNetworkState
     *            the current network state, must not be <code>null</code>
     * @param pToString
     *            the description of the signal, may be <code>null</code> or
     *            empty string
     */
    public WcdmaSignal(NetworkInfo2 pNetworkState, String pToString) {
        super(pNetworkState, pToString);
    }

    /**
     * Creates a new representation.
     * 
     * @param pStrength
     *            the signal to be translated, may be <code>null</code>
     */
    public WcdmaSignal(SignalStrength pStrength, NetworkInfo2 pNetworkState) {
        this(pNetworkState, (pStrength != null) ? pStrength.toString()
                : "");
        if (pStrength != null) {
            this.asuLevel = pStrength.getGsmSignalStrength();
            this.dbm = computeDbm(pStrength);
        }
    }

    /**
     * Creates a new representation for API level 18 and higher.
     * 
     * @param pStrength
     *            the signal to be translated, may be <code>null</code>
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public WcdmaSignal(CellSignalStrengthWcdma pStrength) {
        this(CellInfoProvider.getNetworkState(), (pStrength != null) ? pStrength.toString()
                : "");
        if (pStrength != null) {
            this.asuLevel = pStrength.getAsuLevel();
            // Taken as reported, without the range check that computeDbm applies.
            this.dbm = pStrength.getDbm();
        }
    }

    @Override
    public JsonMessage toDetailReport() {
        JsonMessage msg = super.toDetailReport();
        // The report carries the ASU value, not dBm, under "sg", the same key GSM uses.
        msg.put(SignalType.WCDMA.getCode(), asuLevel);
        return msg;
    }

    public final int computeDbm(SignalStrength pStrength) {
        int wcdmaDbm = 99;
        if (!(pStrength.getGsmSignalStrength() == -1 || pStrength
                .getGsmSignalStrength() == 99)) {
            // dBm = 2 * ASU - 113. For example, ASU 10 gives -93 dBm.
            wcdmaDbm = pStrength.getGsmSignalStrength() * 2 - 113;
        }
        // Any result at -1 or above, or at -113 or below, is replaced. That includes the default
        // 99 when the ASU was -1 or 99. The replacement is parsed from the description with the
        // bounds -40 and -113.
        if (wcdmaDbm >= -1 || wcdmaDbm <= -113) {
            // out of range: take the value from the signal description
            wcdmaDbm = SignalLevelCalc.parseDbm(pStrength.toString(),
                    -40, -113);
        }
        return wcdmaDbm;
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
