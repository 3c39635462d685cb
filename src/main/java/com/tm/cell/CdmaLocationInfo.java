/*
 * Holds a CDMA cell's base station, system and network ids and its base station coordinates,
 * filled from either a legacy CdmaCellLocation or a CellInfoCdma identity. Both filling
 * constructors first run the no-argument one. That one runs the base constructor, then forces the
 * CDMA network type, adds VOICE and DATA to the connection types and swaps in a network-sourced
 * operator info. The filling constructors then rebuild cellLocation from the copied fields.
 * Equality compares all five values, while the hash mixes only the three ids, so equal objects
 * still hash alike.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.cdma.CdmaCellLocation;

import com.tm.device.OperatorInfo;
import com.tm.network.NetworkType;
import com.tm.storage.time.TimeFormatter;

public class CdmaLocationInfo extends CellLocationInfo {

    public int baseStationId;
    public int systemId;
    public int networkId;
    public int latitude;
    public int longitude;

    public CdmaLocationInfo() {
        // Overrides the network type the base constructor read from the provider; connectionTypes
        // already holds UNKNOWN from the base constructor, so the set ends with three entries.
        this.networkType = NetworkType.NetworkCodeEntry.CDMA;
        this.connectionTypes.add(CellSnapshot.ConnectionType.VOICE);
        this.connectionTypes.add(CellSnapshot.ConnectionType.DATA);
        this.operatorInfo = new OperatorInfo(OperatorInfo.Source.NETWORK);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public CdmaLocationInfo(CdmaCellLocation cdmaLocation) {
        this();
        // Set here but replaced by buildCellLocation below with a fresh CdmaCellLocation made from
        // the same five copied values.
        this.cellLocation = cdmaLocation;
        this.baseStationId = cdmaLocation.getBaseStationId();
        this.systemId = cdmaLocation.getSystemId();
        this.networkId = cdmaLocation.getNetworkId();
        this.latitude = cdmaLocation.getBaseStationLatitude();
        this.longitude = cdmaLocation.getBaseStationLongitude();
        buildCellLocation();
        hasValidIds();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public CdmaLocationInfo(CellInfo cellInfo) {
        this();
        final CellInfoCdma info = (CellInfoCdma)cellInfo;
        final CellIdentityCdma cellIdentity = info.getCellIdentity();
        // Without an identity the ids and coordinates stay 0, cellLocation stays null and the
        // timestamp keeps the construction time set by the base constructor.
        if (cellIdentity == null) {
            return;
        }
        this.baseStationId = cellIdentity.getBasestationId();
        this.systemId = cellIdentity.getSystemId();
        this.networkId = cellIdentity.getNetworkId();
        this.latitude = cellIdentity.getLatitude();
        this.longitude = cellIdentity.getLongitude();
        buildCellLocation();
        hasValidIds();
        // Replaces the construction time with the CellInfo's own timestamp, converted by
        // TimeFormatter to wall-clock time; this happens only when an identity exists.
        this.timestamp = TimeFormatter.toWallClockTime(cellInfo.getTimeStamp());

    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public final void buildCellLocation() {
        CdmaCellLocation location = new CdmaCellLocation();
        // setCellLocationData takes base station id, latitude, longitude, system id and network id
        // in that order, so the argument order matters.
        location.setCellLocationData(this.baseStationId, this.latitude, this.longitude, this.systemId, this.networkId);
        this.cellLocation = location;
    }

    public boolean hasValidIds() {
        // True when at least one id is positive; for example baseStationId 0, networkId 0 and
        // systemId 310 give true, while all zeros give false. Coordinates are not considered.
        return this.baseStationId > 0 || this.networkId > 0 || this.systemId > 0;
    }

    @Override
    public String toString() {
        // Joined with '#' as system#network#base#longitude#latitude, longitude before latitude,
        // e.g. 1#2#3#40#50.
        return "" + this.systemId + "#" + this.networkId + "#" + this.baseStationId + "#" + this.longitude + "#" + this.latitude;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object other) {

        // Handle null and instance of checks
        if (!(other instanceof CdmaLocationInfo)) return false;

        // Check for same instance
        if (other == this) return true;

        // Check members
        CdmaLocationInfo loc = (CdmaLocationInfo) other;
        return (systemId == loc.systemId &&
                networkId == loc.networkId &&
                baseStationId == loc.baseStationId &&
                latitude == loc.latitude &&
                longitude == loc.longitude);
    }

    @Override
    public int hashCode() {
        // This attempts an equal hash for equal values
        int prime = 31;
        int hash = 17;
        // Latitude and longitude are left out; objects equal in all five fields also share these
        // three ids and therefore the hash.
        hash = prime * hash + baseStationId;
        hash = prime * hash + systemId;
        hash = prime * hash + networkId;
        return hash;
    }

}
