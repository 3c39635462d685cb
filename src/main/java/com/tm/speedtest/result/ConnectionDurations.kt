/*
 * Holds start and stop timestamps for each phase of one speed-test connection and reports their
 * differences. writeTo builds a nested "delays" object with one duration per phase, plus "total"
 * from the test start and finish, and puts it into the given message. Each duration is stop minus
 * start, so a phase whose timestamps were never set reports 0, and a phase with only a start
 * reports a negative value. The SSL handshake fields default to -1 instead of 0, which lets
 * writeTo tell an absent handshake apart. tcpHandshakeDuration and totalDuration expose two of the
 * same differences to callers.
 */
package com.tm.speedtest.result

import com.tm.json.JsonMessage
import com.tm.json.Reportable

internal data class ConnectionDurations(
    var startTestTs: Long = 0,
    var finishTestTs: Long = 0,
    var connectStartTs: Long = 0,
    var connectStopTs: Long = 0,
    var dnsLookupStartTs: Long = 0,
    var dnsLookupStopTs: Long = 0,
    var tcpHandshakeStartTs: Long = 0,
    var tcpHandshakeStopTs: Long = 0,
    var sendRequestStartTs: Long = 0,
    var sendRequestStopTs: Long = 0,
    var readResponseHeaderStartTs: Long = 0,
    var readResponseHeaderStopTs: Long = 0,
    var parseResponseHeaderStartTs: Long = 0,
    var parseResponseHeaderStopTs: Long = 0,
    var readContentStartTs: Long = 0,
    var readContentStopTs: Long = 0,
    var readStreamStartTs: Long = 0,
    var readStreamStopTs: Long = 0,
    var sslHandshakeStartTs: Long = -1,
    var sslHandshakeStopTs: Long = -1
) : Reportable {
    override fun writeTo(message: JsonMessage) {

        val delays = JsonMessage()

        delays.put(
            "connect",
            computeDuration(
                connectStartTs,
                connectStopTs
            )
        )
        delays.put(
            "dnsLookup",
            computeDuration(
                dnsLookupStartTs,
                dnsLookupStopTs
            )
        )
        delays.put(
            "tcpHandshake",
            computeDuration(
                tcpHandshakeStartTs,
                tcpHandshakeStopTs
            )
        )
        delays.put(
            "sendRequest",
            computeDuration(
                sendRequestStartTs,
                sendRequestStopTs
            )
        )
        delays.put(
            "readResponse",
            computeDuration(
                readResponseHeaderStartTs,
                readResponseHeaderStopTs
            )
        )
        delays.put(
            "parseResponse",
            computeDuration(
                parseResponseHeaderStartTs,
                parseResponseHeaderStopTs
            )
        )
        delays.put(
            "readContent",
            computeDuration(
                readContentStartTs,
                readContentStopTs
            )
        )
        delays.put(
            "readStream",
            computeDuration(
                readStreamStartTs,
                readStreamStopTs
            )
        )
        delays.put(
            "total",
            computeDuration(
                startTestTs,
                finishTestTs
            )
        )
        // `and` evaluates both sides without short-circuiting. With the -1 defaults, a connection
        // without a TLS handshake leaves "sslHandshake" out of the delays, while every other phase
        // is always written.
        if ((sslHandshakeStartTs > 0) and (sslHandshakeStopTs > 0)) {
            delays.put("sslHandshake", sslHandshakeStopTs - sslHandshakeStartTs)
        }

        message.put("delays", delays)
    }

    val tcpHandshakeDuration: Long
        get() = computeDuration(tcpHandshakeStartTs, tcpHandshakeStopTs)

    val totalDuration: Long
        get() = computeDuration(startTestTs, finishTestTs)

    /**
     * There is no check of order or unset values: start 1200 and stop 1450 give 250, start 0 and
     * stop 0 give 0, and start 1200 with stop 0 gives -1200.
     */
    private fun computeDuration(start: Long, stop: Long): Long {
        return stop - start
    }

    /**
     * Lists every timestamp field, under the label STHttpConnectionDurations rather than the class
     * name.
     */
    override fun toString(): String {
        return "STHttpConnectionDurations(startTestTs=$startTestTs, finishTestTs=$finishTestTs" +
                ", connectStartTs=$connectStartTs, connectStopTs=$connectStopTs" +
                ", dnsLookupStartTs=$dnsLookupStartTs, dnsLookupStopTs=$dnsLookupStopTs" +
                ", tcpHandshakeStartTs=$tcpHandshakeStartTs, tcpHandshakeStopTs=$tcpHandshakeStopTs" +
                ", sendRequestStartTs=$sendRequestStartTs, sendRequestStopTs=$sendRequestStopTs" +
                ", readResponseHeaderStartTs=$readResponseHeaderStartTs, readResponseHeaderStopTs=$readResponseHeaderStopTs" +
                ", parseResponseHeaderStartTs=$parseResponseHeaderStartTs, parseResponseHeaderStopTs=$parseResponseHeaderStopTs" +
                ", readContentStartTs=$readContentStartTs, readContentStopTs=$readContentStopTs" +
                ", readStreamStartTs=$readStreamStartTs, readStreamStopTs=$readStreamStopTs" +
                ", sslHandshakeStartTs=$sslHandshakeStartTs, sslHandshakeStopTs=$sslHandshakeStopTs)"
    }
}
