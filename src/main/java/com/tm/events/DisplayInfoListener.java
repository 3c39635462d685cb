/*
 * Callback receiving the user-facing network display info of one subscription.
 */
package com.tm.events;

import com.tm.telephony.TelephonyDisplayInfo2;

public interface DisplayInfoListener {
    void onDisplayInfoChanged(TelephonyDisplayInfo2 displayInfo, int subId);
}
