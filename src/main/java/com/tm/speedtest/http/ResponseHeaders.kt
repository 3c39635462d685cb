package com.tm.speedtest.http

/**
 * The response headers a connection test reports: -1 and "" until a response has them.
 */
internal data class ResponseHeaders(
    var contentLength: Int = -1,
    var contentType: String = ""
)
