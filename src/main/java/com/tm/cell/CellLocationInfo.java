/*
 * Base type for a cell's location, with static factories that pick the CDMA or GSM-family subclass
 * from either a legacy CellLocation or a CellInfo, falling back to this plain class. The
 * constructor stamps the current time and reads operator info and network type from
 * CellInfoProvider. Subclasses then overwrite whichever of those they know better. connectionTypes
 * always starts with UNKNOWN.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.core.CellInfoProvider;
import com.tm.time.Clock;
import com.tm.device.OperatorInfo;
import com.tm.network.NetworkType;

import java.util.HashSet;

public class CellLocationInfo {

    public CellLocation cellLocation;
    public NetworkType.NetworkCodeEntry networkType = NetworkType.NetworkCodeEntry.UNKNOWN;
    public OperatorInfo operatorInfo;
    public long timestamp;
    public HashSet<CellSnapshot.ConnectionType> connectionTypes;

    public CellLocationInfo() {
        connectionTypes = new HashSet<>();
        connectionTypes.add(CellSnapshot.ConnectionType.UNKNOWN);
        timestamp = Clock.now();
        operatorInfo = CellInfoProvider.getOperatorInfo();
        networkType = CellInfoProvider.getNetworkState().getNetworkCodeEntry();
    }

    /**
     * Anything that is neither a GsmCellLocation nor a CdmaCellLocation, including null, yields a
     * plain instance whose cellLocation is null.
     */
    public static CellLocationInfo fromCellLocation(CellLocation cellLocation, OperatorInfo operatorInfo) {
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmLocation = (GsmCellLocation)cellLocation;
            return new GsmLocationInfo(gsmLocation, operatorInfo);
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaLocation = (CdmaCellLocation)cellLocation;
            return new CdmaLocationInfo(cdmaLocation);
        }

        return new CellLocationInfo();
    }

    public static CellLocationInfo fromCellInfo(CellInfo cellInfo) {
        // Null input or an SDK below JELLY_BEAN_MR2 gives a plain instance with provider-derived
        // fields only.
        if (com.tm.device2.DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo != null) {
            return fromCellInfoModern(cellInfo);
        }

        return new CellLocationInfo();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static CellLocationInfo fromCellInfoModern(CellInfo cellInfo) {
        // Every non-CDMA CellInfo goes to GsmLocationInfo, which fills ids only for GSM, LTE and
        // WCDMA; other kinds keep zero ids there.
        if (cellInfo instanceof CellInfoCdma) {
            return new CdmaLocationInfo(cellInfo);
        }
        return new GsmLocationInfo(cellInfo);
    }

    public CellLocation getCellLocation() {
        return this.cellLocation;
    }

    public OperatorInfo getOperatorInfo() {
        return this.operatorInfo;
    }

    public int getNetworkTypeCode() {
        return this.networkType.getCode();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public HashSet<CellSnapshot.ConnectionType> getConnectionTypes() {
        return this.connectionTypes;
    }

    public boolean hasConnectionType(CellSnapshot.ConnectionType type) {
        // False when the set is empty; otherwise a plain membership test.
        return !this.connectionTypes.isEmpty() && this.connectionTypes.contains(type);
    }

    @Override
    public String toString() {
        // Returns the literal text "null" for the base class; the subclasses print their ids
        // instead.
        return "null";
    }

}
