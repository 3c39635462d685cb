/*
 * Records one IMS registration callback with its type, time, transport type and optional reason.
 * The secondary constructors stamp Clock.now() and fill whichever field the callback lacks.
 * writeTo emits the reason fields only when a reason exists. equals and hashCode cover all four
 * fields, so ImsRegistrationCallback.addEvent drops only exact repeats, including the same
 * timestamp.
 */
package com.tm.monitoring.ims.event

import android.annotation.TargetApi
import android.os.Build
import android.telephony.ims.ImsReasonInfo
import com.tm.time.Clock
import com.tm.json.JsonMessage
import com.tm.json.Reportable

@TargetApi(Build.VERSION_CODES.R)
class ImsRegistrationEvent(
    val eventType: RegistrationEventType,
    val timestamp: Long,
    val imsTransportType: Int,
    val imsReasonInfo: ImsReasonInfo?,
) : Reportable {

    /**
     * Used for onRegistered and onRegistering, which supply no reason, so imsReasonInfo is null.
     */
    constructor(
        eventType: RegistrationEventType,
        imsTransportType: Int
    ) : this(eventType, Clock.now(), imsTransportType, null)

    /**
     * Used for onUnregistered, which supplies no transport type, so -1 is stored and written as
     * transportType.
     */
    constructor(
        eventType: RegistrationEventType, imsReasonInfo: ImsReasonInfo
    ) : this(eventType, Clock.now(), -1, imsReasonInfo)

    constructor(
        eventType: RegistrationEventType, imsTransportType: Int, imsReasonInfo: ImsReasonInfo
    ) : this(eventType, Clock.now(), imsTransportType, imsReasonInfo)

    /**
     * @property code the code of the registration event
     */
    enum class RegistrationEventType(val code: Int) {
        // These codes are what writeTo emits under "type", e.g. ON_UNREGISTERED writes 2.
        ON_REGISTERED(0),
        ON_REGISTERING(1),
        ON_UNREGISTERED(2),
        ON_TECHNOLOGY_CHANGE_FAILED(3)
    }

    override fun writeTo(message: JsonMessage) {
        message.putDate("ts", timestamp)
        message.put("type", eventType.code)
        message.put("transportType", imsTransportType)
        // Registered and registering events carry no reason, so their output has no code,
        // extraCode or extraMsg keys.
        imsReasonInfo?.let {
            message.put("code", it.code)
            message.put("extraCode", it.extraCode)
            message.put("extraMsg", it.extraMessage)
        }
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is ImsRegistrationEvent -> false
            this.eventType != other.eventType -> false
            this.timestamp != other.timestamp -> false
            this.imsTransportType != other.imsTransportType -> false
            // Reason infos are compared with ImsReasonInfo's own equals.
            this.imsReasonInfo != other.imsReasonInfo -> false
            else -> true
        }
    }

    /**
     * Mixes the same four fields that equals compares, so equal events hash alike.
     */
    override fun hashCode(): Int {
        var result = eventType.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + imsTransportType
        result = 31 * result + (imsReasonInfo?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ImsRegistrationEvent(eventType=$eventType, ts=$timestamp, imsTransportType=$imsTransportType, imsReasonInfo=$imsReasonInfo)"
    }
}
