package com.tm.monitoring

import android.telephony.SubscriptionManager
import com.tm.device2.DeviceInfo
import com.tm.events.RoObserverListener
import com.tm.network.NetworkInfo2

/**
 *   Handles the service state sim cards.
 *    Use the subscription ID to specify which state should be used.
 *
 *    For default and backup it is the default and backup subscription ID by the device.
 *
 */
class SimServiceStates: RoObserverListener {

    /**
     * Keyed by subscription ID. A later callback for the same ID replaces the earlier state, so
     * only the latest state per SIM is kept.
     */
    private val serviceStates = mutableMapOf<Int, NetworkInfo2>()

    /**
     * Updates the service state for the given subscription ID.
     */
    override fun onServiceStateChanged(serviceState: NetworkInfo2, subId: Int) {
        serviceStates[subId] = serviceState
    }

    /**
     * Returns the default service state.
     */
    fun getDefaultServiceState() : NetworkInfo2? {
        return getServiceState(DeviceInfo.getSubscriptionManager().getDefaultSubscriptionId())
    }

    /**
     * Returns the backup service state.
     */
    fun getBackupServiceState() : NetworkInfo2? {
        return getServiceState(DeviceInfo.getSubscriptionManager().getBackupSubscriptionId())
    }

    /**
     * Returns the service state for the given subscription ID.
     * Falls back to the service state stored under the invalid subscription ID
     * if the given ID is not present.
     */
    fun getServiceState(subscriptionId: Int) : NetworkInfo2? {
        // An ID with its own entry never falls back. Otherwise the state stored under
        // INVALID_SUBSCRIPTION_ID is used, and null comes back when that key is absent too.
        return if (serviceStates.containsKey(subscriptionId)) {
            serviceStates[subscriptionId]
        } else {
            serviceStates[SubscriptionManager.INVALID_SUBSCRIPTION_ID]
        }
    }
}
