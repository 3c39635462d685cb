/*
 * Base record for a cell identity reported as JSON, with static factories that map a platform
 * CellIdentity, CellInfo or legacy CellLocation to the matching subclass. Input that matches no
 * subclass becomes an unknown identity of type NOT_SPECIFIED. The constructor captures the current
 * time and the provider's raw network type, type code, network state and mobile connectivity. Each
 * instance therefore reflects device state at the moment it was built. Subclasses call the base
 * writeTo first, then add their own keys, and they extend equals and hashCode from the base type
 * and raw network type.
 */
package com.tm.cell.identity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.core.CellInfoProvider;
import com.tm.time.Clock;
import com.tm.device.OperatorInfo;
import com.tm.json.JsonMessage;
import com.tm.json.Reportable;
import com.tm.network.NetworkInfo2;

public class CellIdentityInfo implements Reportable {

    public final NetworkType type;
    public final long timestamp;
    public final int rawNetworkType;
    public final int networkTypeCode;
    public final NetworkInfo2 networkInfo;
    public final boolean mobileConnected;
    /**
     * Stored under the "tostring" key; the factories fill it from the platform object's toString
     * or leave it empty.
     */
    public final String description;

    public CellIdentityInfo(NetworkType type, String description) {
        this.type = type;
        this.description = description;
        this.timestamp = Clock.now();
        this.rawNetworkType = CellInfoProvider.getRawNetworkType();
        this.networkTypeCode = CellInfoProvider.getNetworkTypeCode();
        this.networkInfo = CellInfoProvider.getNetworkState();
        this.mobileConnected = CellInfoProvider.isMobileConnected(true);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.P)
    public static CellIdentityInfo fromCellIdentity(CellIdentity cellIdentity) {
        // Checked in a fixed order; anything matching none of the types, including null, falls
        // through to an unknown identity.
        if (cellIdentity instanceof CellIdentityGsm) {
            return new GsmIdentityInfo((CellIdentityGsm) cellIdentity);
        } else if (cellIdentity instanceof CellIdentityCdma) {
            return new CdmaIdentityInfo((CellIdentityCdma)cellIdentity);
        } else if (cellIdentity instanceof CellIdentityWcdma) {
            return new WcdmaIdentityInfo((CellIdentityWcdma)cellIdentity);
        } else if (cellIdentity instanceof CellIdentityTdscdma) {
            return new TdscdmaIdentityInfo((CellIdentityTdscdma)cellIdentity);

        } else if (cellIdentity instanceof CellIdentityLte) {
            return new LteIdentityInfo((CellIdentityLte)cellIdentity);
        } else if (isNrIdentity(cellIdentity)) {
            return new NrIdentityInfo((CellIdentityNr)cellIdentity);
        } else {
            return unknownIdentity();
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static boolean isNrIdentity(CellIdentity cellIdentity) {
        // The SDK check comes first, so the instanceof test runs only on Q or later.
        return com.tm.device2.DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q && cellIdentity instanceof CellIdentityNr;
    }



    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static CellIdentityInfo fromCellInfo(CellInfo cellInfo) {
        // Null input or an SDK below JELLY_BEAN_MR2 yields an unknown identity with an empty
        // description.
        if (cellInfo == null || com.tm.device2.DeviceInfo.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return CellIdentityInfo.unknownIdentity();
        } else if (cellInfo instanceof CellInfoGsm) {
            CellInfoGsm info = (CellInfoGsm) cellInfo;
            return new GsmIdentityInfo(info.getCellIdentity());
        } else if (cellInfo instanceof CellInfoWcdma) {
            CellInfoWcdma info = (CellInfoWcdma) cellInfo;
            return new WcdmaIdentityInfo(info.getCellIdentity());
        } else if (cellInfo instanceof CellInfoLte) {
            CellInfoLte info = (CellInfoLte) cellInfo;
            return new LteIdentityInfo(info.getCellIdentity());
        } else if (cellInfo instanceof CellInfoCdma) {
            CellInfoCdma info = (CellInfoCdma) cellInfo;
            return new CdmaIdentityInfo(info.getCellIdentity());
        }
        else if (isNrInfo(cellInfo)) {
            return nrIdentityFromInfo(cellInfo);
        }
        else if (isTdscdmaInfo(cellInfo)) {
            return tdscdmaIdentityFromInfo(cellInfo);
        }

        return unknownIdentityFromInfo(cellInfo);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static boolean isNrInfo(CellInfo cellInfo) {
        return com.tm.device2.DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static NrIdentityInfo nrIdentityFromInfo(CellInfo cellInfo) {
        CellInfoNr info = (CellInfoNr)cellInfo;
        // CellInfoNr returns a general CellIdentity, so its type is checked before the cast;
        // otherwise the NR identity is built from null.
        if (info.getCellIdentity() instanceof CellIdentityNr) {
            return new NrIdentityInfo((CellIdentityNr) info.getCellIdentity());
        } else {
            return new NrIdentityInfo(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static boolean isTdscdmaInfo(CellInfo cellInfo) {
        return com.tm.device2.DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static TdscdmaIdentityInfo tdscdmaIdentityFromInfo(CellInfo cellInfo) {
        CellInfoTdscdma info = (CellInfoTdscdma)cellInfo;
        if (info.getCellIdentity() != null) {
            return new TdscdmaIdentityInfo(info.getCellIdentity());
        } else {
            return (TdscdmaIdentityInfo) unknownIdentity();
        }
    }

    public static CellIdentityInfo fromCellLocation(CellLocation cellLocation) {
        // Null gives an unknown identity with an empty description.
        if (cellLocation == null) {
            return unknownIdentity();
        }
        if (cellLocation instanceof CdmaCellLocation) {
            return new CdmaIdentityInfo((CdmaCellLocation)cellLocation);
        } else if (cellLocation instanceof GsmCellLocation) {

            // A GsmCellLocation carries no country or network code, so both come from the current
            // operator info.
            OperatorInfo operatorInfo = CellInfoProvider.getOperatorInfo();
            int mcc = operatorInfo.getMcc();
            int mnc = operatorInfo.getMnc();

            NetworkInfo2 networkInfo = CellInfoProvider.getNetworkState();
            // The provider's current network class picks the subclass, because the same legacy
            // location type is used across these technologies.
            switch (networkInfo.getNetworkClass()) {
                case CLASS_2G:
                    return new GsmIdentityInfo((GsmCellLocation)cellLocation, mcc, mnc);
                case CLASS_3G:
                  // Within 3G, only a network type equal to the TD_SCDMA code selects
                  // TdscdmaIdentityInfo, and every other 3G type becomes WCDMA; both branches
                  // return, so nothing falls into the 4G case.
                  if(networkInfo.getNetworkType() == com.tm.network.NetworkType.NetworkCodeEntry.TD_SCDMA.getCode()){
                      return new TdscdmaIdentityInfo((GsmCellLocation) cellLocation, mcc, mnc);
                  }
                  else {
                      return new WcdmaIdentityInfo((GsmCellLocation) cellLocation, mcc, mnc);
                  }
                case CLASS_4G:
                    return new LteIdentityInfo((GsmCellLocation)cellLocation, mcc, mnc);
                case CLASS_5G:
                    return new NrIdentityInfo((GsmCellLocation)cellLocation, mcc, mnc);
                default:
                    // An unmatched network class keeps the location's text as the description.
                    return unknownIdentityFromLocation(cellLocation);
            }

        } else {
            // A CellLocation that is neither CDMA nor GSM also becomes unknown, with its text as
            // the description.
            return unknownIdentityFromLocation(cellLocation);
        }
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Equal only for the same concrete class, type and raw network type. The timestamp and
        // other state are ignored, and the hash uses rawNetworkType alone to match.
        if (other == null || getClass() != other.getClass()) return false;

        CellIdentityInfo that = (CellIdentityInfo)other;

        if (this.type != that.type) return false;
        return this.rawNetworkType == that.rawNetworkType;

    }

    @Override
    public int hashCode() {
        // Subclasses start from this value and fold in their own fields with a factor of 31.
        return this.rawNetworkType;
    }

    @Override
    public void writeTo(JsonMessage writer) {
        // These common keys come first in every subclass's output: time, network type from the
        // state, raw type, type code, mobile flag and description.
        writer.putDate("ts", this.timestamp);
        writer.put("ntt", this.networkInfo.getNetworkType());
        writer.put("ntraw", this.rawNetworkType);
        writer.put("ntc", this.networkTypeCode);
        writer.put("mc", this.mobileConnected);
        writer.put("tostring", this.description);
    }

    public NetworkType getType() {
        return this.type;
    }

    public NetworkInfo2 getNetworkInfo() {
        return this.networkInfo;
    }

    public int getMcc() {
        // Default for identities without country or network codes; GsmIdentityInfo overrides both
        // getters.
        return -1;
    }

    public int getMnc() {
        return -1;
    }

    public static CellIdentityInfo unknownIdentity() {
        return createUnknown(null, null);
    }

    public static CellIdentityInfo unknownIdentityFromInfo(CellInfo cellInfo) {
        return createUnknown(cellInfo, null);
    }

    public static CellIdentityInfo unknownIdentityFromLocation(CellLocation cellLocation) {
        return createUnknown(null, cellLocation);
    }

    public static CellIdentityInfo createUnknown(CellInfo cellInfo, CellLocation cellLocation) {
        String description;
        // Prefers the CellInfo's text, then the CellLocation's, then an empty string.
        if (cellInfo != null) {
            description = cellInfo.toString();
        } else if (cellLocation != null){
            description = cellLocation.toString();
        } else {
            description = "";
        }
        // Unknown identities are always plain CellIdentityInfo objects with type NOT_SPECIFIED,
        // never a subclass.
        return new CellIdentityInfo(NetworkType.NOT_SPECIFIED, description);
    }

    /**
     * Each value's code is what the subclasses write under the "t" key.
     */
    public enum NetworkType {
        NOT_SPECIFIED(0),
        CDMA(1),
        GSM(2),
        WCDMA(3),
        LTE(4),
        NR(5),
        TDSCDMA(6) ;

        public final int code;

        NetworkType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
