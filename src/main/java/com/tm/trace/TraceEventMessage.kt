/*
 * Writes one trace event into a JsonMessage under short keys: the numeric event code, the
 * wall-clock date, the elapsed realtime and the uptime, plus extra only when it is not blank.
 */
package com.tm.trace

import com.tm.json.JsonMessage
import com.tm.json.Reportable

internal class TraceEventMessage(private val eventType: ServiceTrace.EventType, private val timestamp: Long, private val elapsedRealtime: Long, private val uptime: Long, private val extra: String) : Reportable {

    override fun writeTo(message: JsonMessage) {
        message.put("t", eventType.code)
        message.putDate("ts", timestamp)
        message.put("rt", elapsedRealtime)
        message.put("ut", uptime)
        if (extra.isNotBlank()) message.put("xtr", extra)
    }
}
