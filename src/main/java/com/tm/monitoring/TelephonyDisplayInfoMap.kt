package com.tm.monitoring

import android.telephony.SubscriptionManager
import com.tm.device2.DeviceInfo
import com.tm.events.DisplayInfoListener
import com.tm.telephony.TelephonyDisplayInfo2

/**
 *    Handles the display info sim cards.
 *    Use the subscription ID to specify which display info should be used.
 *
 *    For default and backup it is the default and backup subscription ID by the device.
 */
class TelephonyDisplayInfoMap() : DisplayInfoListener {

    /**
     * One entry per subscription ID. Each callback overwrites the earlier info for that ID.
     */
    private val telephonyDisplayInfos = mutableMapOf<Int, TelephonyDisplayInfo2>()

    /**
     * Updates the telephony display info for the given subscription ID.
     */
    override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo2, subId: Int) {
        telephonyDisplayInfos[subId] = telephonyDisplayInfo
    }

    /**
     * Returns the default display info.
     */
    fun getDefaultDisplayInfo() : TelephonyDisplayInfo2? {
        return getDisplayInfo(DeviceInfo.getSubscriptionManager().getDefaultSubscriptionId())
    }

    /**
     * Returns the backup display info.
     */
    fun getBackupDisplayInfo() : TelephonyDisplayInfo2? {
        return getDisplayInfo(DeviceInfo.getSubscriptionManager().getBackupSubscriptionId())
    }

    /**
     * Returns the telephony display info for the given subscription ID.
     * Falls back to the display info stored under the invalid subscription ID
     * if the given ID is not present.
     */
    fun getDisplayInfo(subscriptionId: Int) : TelephonyDisplayInfo2? {
        // An ID with its own entry never falls back. Otherwise the info stored under
        // INVALID_SUBSCRIPTION_ID is used, and null comes back when that key is absent too.
        return if (telephonyDisplayInfos.containsKey(subscriptionId)) {
            telephonyDisplayInfos[subscriptionId]
        } else {
            telephonyDisplayInfos[SubscriptionManager.INVALID_SUBSCRIPTION_ID]
        }
    }
}
