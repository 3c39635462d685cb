/*
 * Collects key-value notes about one connection in a single JsonMessage. HttpConnection adds a
 * "fail" note for each address that refused and a "status" note with the status line.
 */
package com.tm.speedtest.http

import com.tm.json.JsonMessage

/**
 * What a connection noted on its way (the response's status line, the addresses that failed),
 * written into the test's log message next to its values.
 */
internal class ConnectionLogger {

    val message = JsonMessage()

    fun log(key: String, value: String) {
        message.put(key, value)
    }

    /**
     * Renders the collected notes as JSON text for the test's log.
     */
    override fun toString(): String = message.toString()
}
