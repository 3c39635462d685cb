/*
 * Fills a WCDMA identity from a legacy location or from CellIdentityWcdma, whose integer getters
 * give the codes; LAC becomes the area, CID the cell, and UARFCN the channel only on newer
 * devices.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityWcdma;
import android.telephony.gsm.GsmCellLocation;

public class WcdmaIdentityInfo extends GppIdentityInfo {

    public WcdmaIdentityInfo(GsmCellLocation location, int mcc, int mnc) {
        super(NetworkType.WCDMA, location, mcc, mnc);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public WcdmaIdentityInfo(CellIdentityWcdma cellIdentity) {
        // A null identity gives an empty description and leaves every field at -1.
        super(NetworkType.WCDMA, cellIdentity != null ? cellIdentity.toString() : "");
        if (cellIdentity != null) {
            this.mcc = cellIdentity.getMcc();
            this.mnc = cellIdentity.getMnc();
            this.area = cellIdentity.getLac();
            this.cell = cellIdentity.getCid();
            // UARFCN is read only on API 24 and above; otherwise it stays -1.
            if (com.tm.device2.DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N) {
                this.channel = cellIdentity.getUarfcn();
            }
        }
    }
}
