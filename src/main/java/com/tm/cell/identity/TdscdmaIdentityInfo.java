/*
 * Fills a TD-SCDMA identity from a legacy location or from CellIdentityTdscdma, parsing its string
 * codes (-1 when missing) and keeping LAC as the area, CID as the cell and UARFCN as the channel.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityTdscdma;
import android.telephony.gsm.GsmCellLocation;

public class TdscdmaIdentityInfo extends GppIdentityInfo {

    public TdscdmaIdentityInfo(GsmCellLocation location, int mcc, int mnc) {
        super(NetworkType.TDSCDMA, location, mcc, mnc);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public TdscdmaIdentityInfo(CellIdentityTdscdma cellIdentity) {
        // A null identity gives an empty description and leaves every field at -1.
        super(NetworkType.TDSCDMA, cellIdentity != null ? cellIdentity.toString() : "");
        if (cellIdentity != null) {
            this.mcc = parseCode(cellIdentity.getMccString());
            this.mnc = parseCode(cellIdentity.getMncString());
            this.area = cellIdentity.getLac();
            this.cell = cellIdentity.getCid();
            this.channel = cellIdentity.getUarfcn();
        }
    }
}
