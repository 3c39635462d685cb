/*
 * Reportable description of a CDMA cell identity, built from a legacy CdmaCellLocation or from a
 * CellIdentityCdma. When the source is null, the ids default to -1 and the coordinates to 0. The
 * base constructor records the current network snapshot from CellInfoProvider. writeTo adds the
 * CDMA fields after the common ones, and toString renders that same JSON.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.cdma.CdmaCellLocation;

import com.tm.json.JsonMessage;

public class CdmaIdentityInfo extends CellIdentityInfo {

    /**
     * -1 marks an id never filled because the source was null.
     */
    public int basestationId = -1;
    public int networkId = -1;
    public int systemId = -1;
    public int latitude = 0;
    public int longitude = 0;

    public CdmaIdentityInfo(String description) {
        super(NetworkType.CDMA, description);
    }

    public CdmaIdentityInfo(CdmaCellLocation location) {
        // An empty description is passed; only the CellIdentityCdma path records the platform's
        // text.
        this("");

        if (location != null) {
            this.basestationId = location.getBaseStationId();
            this.networkId = location.getNetworkId();
            this.systemId = location.getSystemId();
            this.latitude = location.getBaseStationLatitude();
            this.longitude = location.getBaseStationLongitude();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public CdmaIdentityInfo(CellIdentityCdma cellIdentityCdma) {
        // The description is the platform's own toString of the identity, or empty for null.
        this(cellIdentityCdma != null ? cellIdentityCdma.toString() : "");

        if (cellIdentityCdma != null) {
            this.basestationId = cellIdentityCdma.getBasestationId();
            this.networkId = cellIdentityCdma.getNetworkId();
            this.systemId = cellIdentityCdma.getSystemId();
            this.latitude = cellIdentityCdma.getLatitude();
            this.longitude = cellIdentityCdma.getLongitude();
        }
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || CdmaIdentityInfo.class != other.getClass()) return false;

        // The base check compares type and raw network type; latitude and longitude take no part
        // in equality.
        if (!super.equals(other)) return false;

        CdmaIdentityInfo that = (CdmaIdentityInfo)other;

        if (this.basestationId != that.basestationId) return false;
        if (this.networkId != that.networkId) return false;
        if (this.systemId != that.systemId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the base hash (the raw network type) and folds in the same three ids that
        // equals compares.
        int result = super.hashCode();
        result = 31 * result + this.basestationId;
        result = 31 * result + this.networkId;
        result = 31 * result + this.systemId;
        return result;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String toString() {
        JsonMessage message = new JsonMessage();
        writeTo(message);
        return message.toString();
    }

    @Override
    public void writeTo(JsonMessage writer) {
        super.writeTo(writer);
        // "t" carries the NetworkType code, which is 1 for CDMA.
        writer.put("t", this.getType().getCode());
        writer.put("bi", this.basestationId);
        writer.put("ni", this.networkId);
        writer.put("si", this.systemId);
        writer.put("la", this.latitude);
        writer.put("lo", this.longitude);
    }
}
