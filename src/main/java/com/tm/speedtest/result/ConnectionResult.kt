/*
 * Collects the outcome of one speed-test HTTP connection and turns it into a JSON log string.
 * toLogMessage writes a version marker and a "values" object of counts and address data. It adds
 * an "error" object only when errorCode is positive, then the phase durations from
 * ConnectionDurations, then every entry of the connection logger's message at the top level.
 * Numeric fields default to -1 or 0 until a connection fills them in.
 */
package com.tm.speedtest.result

import com.tm.json.JsonMessage
import com.tm.speedtest.http.ConnectionLogger
import com.tm.speedtest.http.ResponseHeaders
import java.net.InetAddress

internal data class ConnectionResult(
    var httpCode: Int = -1,
    var contentLength: Int = -1,
    var headerLength: Int = -1,
    var byteCount: Int = -1,
    var errorCode: Int = 0,
    var addressLength: Int = 0,
    var addressIdx: Int = 0,
    var errorMessage: String = "",
    var host: String = "",
    var addressRaw: ByteArray = ByteArray(0),
    var responseHeaders: ResponseHeaders = ResponseHeaders(),
    var connectionLogger: ConnectionLogger = ConnectionLogger(),
    var durations: ConnectionDurations = ConnectionDurations(),
    var port: Int = -1
) {

    /**
     * Narrows the Long duration to Int, so values outside the Int range wrap around.
     */
    val tcpHandshakeDuration: Int
        get() = durations.tcpHandshakeDuration.toInt()

    val totalDuration: Int
        get() = durations.totalDuration.toInt()

    fun toLogMessage(): String {
        val root = JsonMessage()

        root.put("v", 3)

        val values = JsonMessage()
        values.put("httpStatusCode", httpCode)
        // contentLength and contentType come from responseHeaders, not from this object's own
        // contentLength field.
        values.put("contentLength", responseHeaders.contentLength)
        values.put("contentType", responseHeaders.contentType)
        values.put("headerLength", headerLength)
        values.put("bytCount", byteCount)
        values.put("addressLength", addressLength)
        values.put("addressIdx", addressIdx)
        values.put("host", host)
        values.put("port", port)

        try {
            // getByAddress accepts only 4- or 16-byte arrays, so the default empty array throws
            // and "addressRaw" is then left out of values.
            val inet = InetAddress.getByAddress(addressRaw)
            values.put("addressRaw", inet.hostAddress)
        } catch (e: Exception) {
            //no-op
        }

        root.put("values", values)

        if (errorCode > 0) {
            val error = JsonMessage()
            error.put("code", errorCode)
            error.put("msg", errorMessage.replace("{", "").replace("}", ""))

            root.put("error", error)
        }

        durations.writeTo(root)

        root.putAll(connectionLogger.message)

        return root.toString()
    }

    override fun toString(): String {
        return "STHttpConnectionResult(httpCode=$httpCode, contentLength=$contentLength" +
                ", headerLength=$headerLength, byteCount=$byteCount, errorCode=$errorCode" +
                ", addressLength=$addressLength, addressIdx=$addressIdx, errorMessage=$errorMessage" +
                ", host=$host, addressRaw=${addressRaw.contentToString()}, responseHeaders=$responseHeaders" +
                ", connectionLogger=$connectionLogger, durations=$durations, port=$port)"
    }
}
