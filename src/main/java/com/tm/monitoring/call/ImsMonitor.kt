/*
 * Gathers IMS state for one report. start registers the capability and registration callbacks, and
 * onImsDisconnect buffers disconnect causes. writeTo copies the device's IMS settings and all
 * three buffered event lists into the message, and reset clears the lists for the next report
 * without unregistering anything. The started flag makes repeated start or stop calls no-ops.
 */
package com.tm.monitoring.call

import android.os.AsyncTask
import android.telephony.ims.ImsReasonInfo
import com.tm.device2.DeviceInfo
import com.tm.json.JsonMessage
import com.tm.json.Reportable
import com.tm.monitoring.ims.event.ImsCapabilityCallback
import com.tm.monitoring.ims.event.ImsDisconnectEvent
import com.tm.monitoring.ims.event.ImsRegistrationCallback

/**
 *  [Reportable] to collect the voice over LTE and voice over external IWLAN(Wifi) state.
 */
class ImsMonitor : Reportable {
    private val imsManager = DeviceInfo.getImsRegistrationApi()
    private val registrationCallback = ImsRegistrationCallback()
    private val capabilityCallback = ImsCapabilityCallback()
    private val disconnectEvents = mutableListOf<ImsDisconnectEvent>()
    /**
     * Set only by start and cleared only by stop, so each callback is registered at most once at a
     * time.
     */
    private var started = false

    /**
     * Starts monitoring the ims state for LTE IMS and external IWLAN by observing the ims state.
     */
    fun start() {
        if (!started) {
            started = true
            // Callback methods run on pool threads, not on the thread that called start.
            imsManager.registerCapabilityCallback(AsyncTask.THREAD_POOL_EXECUTOR, capabilityCallback)
            imsManager.registerRegistrationCallback(AsyncTask.THREAD_POOL_EXECUTOR, registrationCallback)
        }
    }

    /**
     * Stops monitoring the ims state for LTE IMS and external IWLAN by observing the ims state.
     */
    fun stop() {
        // Unregisters only what start registered, so calling stop without start does nothing.
        if (started) {
            started = false
            imsManager.unregisterCapabilityCallback(capabilityCallback)
            imsManager.unregisterRegistrationCallback(registrationCallback)
        }
    }

    fun onImsDisconnect(timeStamp: Long, imsReasonInfo: ImsReasonInfo, subscriptionId: Int) {
        val disconnectEvent = ImsDisconnectEvent(
            timestamp = timeStamp,
            imsReasonInfo = imsReasonInfo,
            subscriptionId = subscriptionId
        )
        // Data-class equality means an event with the same timestamp, reason info and subscription
        // ID as one already buffered is skipped.
        if (!disconnectEvents.contains(disconnectEvent)) {
            disconnectEvents.add(disconnectEvent)
        }
    }

    override fun writeTo(message: JsonMessage) {
        imsManager?.let {
            // Writes the constant v=2 before the settings fields.
            message.put("v", 2)

            message.put("voWifiModeSet", it.getVoWiFiMode())
            message.put("vtSet", it.isVtEnabled())
            message.put("advCallSet", it.isAdvancedCallingEnabled())
            message.put("tty", it.isTtyOverVolteEnabled())
            message.put("voWifiEnabled", it.isVoWiFiEnabled())
            message.put("voWifiRoamingEnabled", it.isVoWiFiRoamingEnabled())
            // Each list is written only when it is non-empty, so a missing key means no such
            // events since the last reset.
            if (disconnectEvents.isNotEmpty()) {
                message.put("disconCauses", "event", disconnectEvents)
            }
            if (registrationCallback.registrationEvents.isNotEmpty()) {
                message.put("regEvents", "event", registrationCallback.registrationEvents)
            }
            if (capabilityCallback.capabilityEvents.isNotEmpty()) {
                message.put("capStates", "event", capabilityCallback.capabilityEvents)
            }
        }
    }

    /**
     * Reset the ImsMonitor for the next report.
     */
    fun reset() {
        // The callbacks stay registered, so events keep accumulating into the cleared lists.
        capabilityCallback.clearEvents()
        registrationCallback.clearEvents()
        disconnectEvents.clear()
    }
}
