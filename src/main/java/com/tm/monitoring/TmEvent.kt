/*
 * Pairs an event type with an optional Bundle of extras; equals and hashCode both use the type and
 * the bundle.
 */
package com.tm.monitoring

import android.os.Bundle

class TmEvent(val eventType: EventType, val bundle: Bundle? = null) {

    /**
     * code is the numeric id that getEventTypeId returns.
     */
    enum class EventType(val code: Int){
        TIME_EVENT(0),
        REDIALING_EVENT(1)
    }

    fun getEventTypeId(): Int {
        return eventType.code
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is TmEvent -> false
            this.eventType != other.eventType -> false
            // Bundle does not override equals, so events whose bundles hold the same contents but
            // are separate instances compare unequal.
            this.bundle != other.bundle -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        var result = eventType.hashCode()
        result = 31 * result + (bundle?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TMEvent(eventType=$eventType, bundle=$bundle)"
    }

}
