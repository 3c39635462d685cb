/*
 * Holds a GSM-family cell's area code and cell id, plus country and network codes, taken from a
 * legacy GsmCellLocation or from a CellInfo for GSM, LTE or WCDMA. Each filling constructor runs
 * the base setup, copies the ids and replaces connectionTypes with the set CellConfigFactory
 * builds from the operator info. On the CellInfo path it also writes the codes back into
 * operatorInfo and rebuilds cellLocation. Equality and hash use only the area code and cell id.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.gsm.GsmCellLocation;

import com.tm.core.CellInfoProvider;
import com.tm.device.OperatorInfo;
import com.tm.device.config.CellConfigFactory;
import com.tm.network.NetworkType;
import com.tm.storage.time.TimeFormatter;

public class GsmLocationInfo extends CellLocationInfo {

    /**
     * cid and lac hold the cell id and area code; for LTE cells they carry getCi() and getTac().
     */
    public int cid;
    public int lac;
    public int mnc;
    public int mcc;

    public GsmLocationInfo() {
        super();
        // These additions survive only when this constructor is used alone; both filling
        // constructors replace the whole set.
        this.connectionTypes.add(CellSnapshot.ConnectionType.VOICE);
        this.connectionTypes.add(CellSnapshot.ConnectionType.DATA);
    }

    public GsmLocationInfo(GsmCellLocation gsmCellLocation, OperatorInfo operatorInfo) {
        this();
        this.cellLocation = gsmCellLocation;
        this.operatorInfo = operatorInfo;
        this.networkType = CellInfoProvider.getNetworkState().getNetworkCodeEntry();
        this.lac = gsmCellLocation.getLac();
        this.cid = gsmCellLocation.getCid();
        this.cellLocation = gsmCellLocation;
        // With a null operatorInfo, mcc and mnc keep their default 0.
        applyOperatorInfo(operatorInfo);
        // Replaces the set built so far, including the UNKNOWN, VOICE and DATA entries.
        this.connectionTypes = CellConfigFactory.createConnectionTypes(operatorInfo);
        hasValidIds();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public GsmLocationInfo(CellInfo cellInfo) {
        this();
        // Below JELLY_BEAN_MR2 the object keeps only the no-argument defaults: zero ids, no
        // cellLocation and the construction time.
        if (com.tm.device2.DeviceInfo.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        if (cellInfo instanceof CellInfoGsm) {
            final CellInfoGsm info = (CellInfoGsm)cellInfo;
            final CellIdentityGsm cellIdentity = info.getCellIdentity();
            if (cellIdentity == null) {
                return;
            }
            // Each branch pins the network type to the cell's own technology instead of the
            // provider's current value.
            this.networkType = NetworkType.NetworkCodeEntry.GSM;
            this.mcc = cellIdentity.getMcc();
            this.mnc = cellIdentity.getMnc();
            this.lac = cellIdentity.getLac();
            this.cid = cellIdentity.getCid();
        } else if (cellInfo instanceof CellInfoLte) {
            final CellInfoLte info = (CellInfoLte)cellInfo;
            final CellIdentityLte cellIdentity = info.getCellIdentity();
            if (cellIdentity == null) {
                return;
            }
            this.networkType = NetworkType.NetworkCodeEntry.LTE;
            this.mcc = cellIdentity.getMcc();
            this.mnc = cellIdentity.getMnc();
            // The tracking area code and cell identity go into the lac and cid fields, so equals,
            // hashCode and toString treat them like GSM ids.
            this.lac = cellIdentity.getTac();
            this.cid = cellIdentity.getCi();
        } else if (cellInfo instanceof CellInfoWcdma) {
            final CellInfoWcdma info = (CellInfoWcdma)cellInfo;
            final CellIdentityWcdma cellIdentity = info.getCellIdentity();
            if (cellIdentity == null) {
                return;
            }
            this.networkType = NetworkType.NetworkCodeEntry.UMTS;
            this.mcc = cellIdentity.getMcc();
            this.mnc = cellIdentity.getMnc();
            this.lac = cellIdentity.getLac();
            this.cid = cellIdentity.getCid();
        }
        // Also reached for cell kinds not matched above; mcc and mnc are then still 0, and those
        // zeros are written into operatorInfo.
        this.operatorInfo.setMcc(this.mcc);
        this.operatorInfo.setMnc(this.mnc);
        this.connectionTypes = CellConfigFactory.createConnectionTypes(this.operatorInfo);
        // Uses the CellInfo's own timestamp converted to wall-clock time, replacing the
        // construction time.
        this.timestamp = TimeFormatter.toWallClockTime(cellInfo.getTimeStamp());
        buildCellLocation();
        hasValidIds();
    }

    public final void buildCellLocation() {
        GsmCellLocation location = new GsmCellLocation();
        // setLacAndCid takes the area code first, then the cell id.
        location.setLacAndCid(this.lac, this.cid);
        this.cellLocation = location;
    }

    public boolean hasValidIds() {
        // Example: lac 0 and cid 12345 give true; both 0 or negative give false. mcc and mnc are
        // not checked.
        return this.cid > 0 || this.lac > 0;
    }

    public final void applyOperatorInfo(OperatorInfo operatorInfo) {
        if (operatorInfo == null) {
            return;
        }
        mcc = operatorInfo.getMcc();
        mnc = operatorInfo.getMnc();
    }

    @Override
    public String toString() {
        // Prints lac#cid only, e.g. 4021#12345; country and network codes are omitted.
        return "" + this.lac + "#" + this.cid;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object other) {

        // Handle null and instance of checks
        if (!(other instanceof GsmLocationInfo)) return false;

        // Check for same instance
        if (other == this) return true;

        // Check members
        GsmLocationInfo loc = (GsmLocationInfo) other;
        return (lac == loc.lac && cid == loc.cid);
    }

    @Override
    public int hashCode() {
        // This attempts an equal hash for equal values
        int prime = 31;
        int hash = 17;
        // Uses the same two fields as equals, so equal objects hash alike.
        hash = prime * hash + lac;
        hash = prime * hash + cid;
        return hash;
    }

}
