package com.tm.storage.time

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Formats wall-clock timestamps for reports, in UTC.
 */
object TimeFormatter {

    @JvmStatic
    fun format(timestamp: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(timestamp)
    }
}
