/*
 * Fills an LTE identity either from a legacy GsmCellLocation with codes the caller supplies, or
 * from the platform's CellIdentityLte, whose integer getters give the codes directly.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.gsm.GsmCellLocation;

/**
 * The tracking area code is kept as the area, the cell identity (CI) as the cell.
 */
public class LteIdentityInfo extends GppIdentityInfo {

    public LteIdentityInfo(GsmCellLocation location, int mcc, int mnc) {
        super(NetworkType.LTE, location, mcc, mnc);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public LteIdentityInfo(CellIdentityLte cellIdentity) {
        // The identity's own text is kept as the description; a null identity gives "" and leaves
        // every field at -1.
        super(NetworkType.LTE, cellIdentity != null ? cellIdentity.toString() : "");
        if (cellIdentity != null) {
            this.mcc = cellIdentity.getMcc();
            this.mnc = cellIdentity.getMnc();
            this.area = cellIdentity.getTac();
            this.cell = cellIdentity.getCi();
            // EARFCN is read only on API 24 and above; otherwise it stays -1.
            if (com.tm.device2.DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N) {
                this.channel = cellIdentity.getEarfcn();
            }
        }
    }
}
