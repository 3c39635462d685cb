package com.tm.monitoring.ims.event

import android.telephony.ims.ImsReasonInfo
import android.telephony.ims.RegistrationManager

/**
 *  Implements the [RegistrationManager.RegistrationCallback] to get the ims registration states
 *  on sdk api level 30 and above. Only main events for calls.
 */
class ImsRegistrationCallback : RegistrationManager.RegistrationCallback() {

    /**
     * Kept in arrival order and grows until clearEvents, which ImsMonitor.reset calls.
     */
    val registrationEvents = mutableListOf<ImsRegistrationEvent>()

    /**
     * Skips an event equal to one already stored. Equality includes the millisecond timestamp, so
     * only repeats within the same millisecond are dropped. contains scans the whole list on every
     * add.
     */
    fun addEvent(event: ImsRegistrationEvent) {
        if (!registrationEvents.contains(event)) {
            registrationEvents.add(event)
        }
    }

    /**
     * Called when IMS registration for a subscription is successfully registered.
     *
     * @param imsTransportType the transport type that the IMS registration is on.
     */
    override fun onRegistered(imsTransportType: Int) {
        super.onRegistered(imsTransportType)
        // Records the transport type with the current time; no reason is attached.
        addEvent(ImsRegistrationEvent(eventType = ImsRegistrationEvent.RegistrationEventType.ON_REGISTERED, imsTransportType = imsTransportType))
    }

    /**
     * Called when IMS registration for a subscription is trying to get registered.
     *
     * @param imsTransportType the transport type that the IMS registration is trying to get registered on.
     */
    override fun onRegistering(imsTransportType: Int) {
        super.onRegistering(imsTransportType)
        addEvent(ImsRegistrationEvent(eventType = ImsRegistrationEvent.RegistrationEventType.ON_REGISTERING, imsTransportType = imsTransportType))
    }

    /**
     * Called when registration for a subscription gets disconnected.
     *
     * @param info the call disconnect reason sent from the modem. The reason will be impelementation-specific.
     */
    override fun onUnregistered(info: ImsReasonInfo) {
        super.onUnregistered(info)
        // No transport type is given here, so the event stores -1 for it.
        addEvent(ImsRegistrationEvent(eventType = ImsRegistrationEvent.RegistrationEventType.ON_UNREGISTERED, imsReasonInfo = info))
    }

    /**
     * Called when IMS technology fails to be changed.
     *
     * @param imsTransportType indicates the IMS transport type to that we failed to change.
     * @param info a [ImsReasonInfo] containing the reason the technology change failed.
     */
    override fun onTechnologyChangeFailed(imsTransportType: Int, info: ImsReasonInfo) {
        super.onTechnologyChangeFailed(imsTransportType, info)
        // The only event type that carries both a transport type and a reason.
        addEvent(ImsRegistrationEvent(
            eventType = ImsRegistrationEvent.RegistrationEventType.ON_TECHNOLOGY_CHANGE_FAILED,
            imsTransportType = imsTransportType,
            imsReasonInfo = info
        ))
    }

    /**
     * Clears the registration events.
     */
    fun clearEvents() {
        registrationEvents.clear()
    }
}
