/*
 * Fills an NR identity from a legacy location or from CellIdentityNr, whose codes come as strings
 * and go through parseCode, so a missing code becomes -1.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityNr;
import android.telephony.gsm.GsmCellLocation;

/**
 * The tracking area code is kept as the area, the NR cell identity (NCI) as the cell.
 */
public class NrIdentityInfo extends GppIdentityInfo {

    public NrIdentityInfo(GsmCellLocation location, int mcc, int mnc) {
        super(NetworkType.NR, location, mcc, mnc);
    }

    /**
     * A null identity gives empty text and default fields.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public NrIdentityInfo(CellIdentityNr cellIdentity) {
        super(NetworkType.NR, cellIdentity != null ? cellIdentity.toString() : "");
        if (cellIdentity != null) {
            this.mcc = parseCode(cellIdentity.getMccString());
            this.mnc = parseCode(cellIdentity.getMncString());
            this.area = cellIdentity.getTac();
            // getNci returns a long, and the cell field holds it without narrowing.
            this.cell = cellIdentity.getNci();
            // NRARFCN is read at once, with no SDK check, unlike the LTE and WCDMA channels.
            this.channel = cellIdentity.getNrarfcn();
        }
    }
}
