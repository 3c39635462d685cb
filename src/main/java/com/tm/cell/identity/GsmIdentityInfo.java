/*
 * GSM cell identity for JSON reports, filled from a CellIdentityGsm or from a legacy
 * GsmCellLocation plus country and network codes the caller supplies. Fields that are never filled
 * stay -1, and the ARFCN is read only on Android N or later. Equality, hash and output cover the
 * codes, cell id, area code and ARFCN on top of the base fields.
 */
package com.tm.cell.identity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.gsm.GsmCellLocation;

import com.tm.json.JsonMessage;

public class GsmIdentityInfo extends CellIdentityInfo {
    /**
     * -1 marks values never filled from a source.
     */
    public int mcc = -1;
    public int mnc = -1;
    public int cid = -1;
    public int lac = -1;

    // 3GPP ARFCN value
    public int arfcn = -1;

    public GsmIdentityInfo(String description) {
        super(NetworkType.GSM, description);
    }

    public GsmIdentityInfo(GsmCellLocation location, int mcc, int mnc) {
        // Empty description on this path; mcc and mnc are taken as given even when location is
        // null, in which case cid and lac stay -1.
        this("");

        this.mcc = mcc;
        this.mnc = mnc;

        if (location != null) {
            this.cid = location.getCid();
            this.lac = location.getLac();

        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public GsmIdentityInfo(CellIdentityGsm cellIdentityGsm) {
        this(cellIdentityGsm != null ? cellIdentityGsm.toString() : "");

        if (cellIdentityGsm != null) {
            this.mcc = cellIdentityGsm.getMcc();
            this.mnc = cellIdentityGsm.getMnc();
            this.cid = cellIdentityGsm.getCid();
            this.lac = cellIdentityGsm.getLac();
            // getArfcn exists only from API 24, so older devices keep -1.
            if(com.tm.device2.DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N){
                this.arfcn = cellIdentityGsm.getArfcn();
            }
        }
    }

    @Override
    public int getMcc() {
        return this.mcc;
    }

    @Override
    public int getMnc() {
        return this.mnc;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Requires the exact class, so an instance of any subclass is never equal.
        if (other == null || GsmIdentityInfo.class != other.getClass()) return false;

        if (!super.equals(other)) return false;

        GsmIdentityInfo that = (GsmIdentityInfo)other;

        if (this.mcc != that.mcc) return false;
        if (this.mnc != that.mnc) return false;
        if (this.cid != that.cid) return false;
        if (this.lac != that.lac) return false;
        if (this.arfcn != that.arfcn) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + this.mcc;
        result = 31 * result + this.mnc;
        result = 31 * result + this.cid;
        result = 31 * result + this.lac;
        result = 31 * result + this.arfcn;
        return result;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String toString() {
        JsonMessage message = new JsonMessage();
        writeTo(message);
        return message.toString();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void writeTo(JsonMessage writer) {
        super.writeTo(writer);
        // "t" is 2, the GSM code.
        writer.put("t", this.getType().getCode());
        writer.put("lc", this.lac);
        writer.put("ci", this.cid);
        writer.put("cc", this.mcc);
        writer.put("nc", this.mnc);
        // The "f" key is omitted when arfcn is 0 or negative, for example the -1 default on
        // devices older than N.
        if(this.arfcn > 0){
            writer.put("f",this.arfcn);
        }
    }

}
