/*
 * Receives a list of platform CellInfo records, with no subscription id.
 */
package com.tm.events;

import android.telephony.CellInfo;

import java.util.List;

public interface CellInfoListener {
    void onCellInfo(List<CellInfo> cellInfo);
}
