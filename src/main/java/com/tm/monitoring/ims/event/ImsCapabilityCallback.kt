package com.tm.monitoring.ims.event

import android.telephony.ims.ImsMmTelManager
import android.telephony.ims.feature.MmTelFeature
import com.tm.time.Clock

/**
 *  Implements the [ImsMmTelManager.CapabilityCallback] to get the ims capability states
 *  on sdk api level 30 and above. Only support for calls.
 */
class ImsCapabilityCallback : ImsMmTelManager.CapabilityCallback() {
    /**
     * Kept in arrival order and grows until clearEvents is called.
     */
    val capabilityEvents = mutableListOf<ImsCapabilitiesEvent>()

    /**
     * Called when the MmTel capabilities are changed.
     *
     * @param capabilities The IMS MmTel capabilites that changed.
     */
    override fun onCapabilitiesStatusChanged(capabilities: MmTelFeature.MmTelCapabilities) {
        super.onCapabilitiesStatusChanged(capabilities)

        val capabilitiesEvent = ImsCapabilitiesEvent(
            timestamp = Clock.now(),
            capabilities = capabilities
        )
        // The timestamp is taken on arrival, so only a repeat with equal capabilities in the same
        // millisecond is dropped.
        if (!capabilityEvents.contains(capabilitiesEvent)) {
            capabilityEvents.add(capabilitiesEvent)
        }
    }

    /**
     * Clears the capability events.
     */
    fun clearEvents() {
        capabilityEvents.clear()
    }
}
