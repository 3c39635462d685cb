/*
 * Converts timestamps between the wall and elapsed-realtime clocks, into UTC text and calendar
 * fields, and into hour buckets. All calendar work uses UTC, so results don't depend on the
 * device's time zone.
 */
package com.tm.storage.time

import com.tm.time.Clock
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Formats wall-clock timestamps for reports, in UTC.
 */
object TimeFormatter {

    @JvmStatic
    fun format(timestamp: Long): String {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Example: 0
        // gives "1970-01-01T00:00:00.000Z".
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(timestamp)
    }

    /**
     * Turns a time on the elapsed-realtime clock in nanoseconds (CellInfo.getTimeStamp) into
     * wall-clock milliseconds.
     */
    @JvmStatic
    fun toWallClockTime(elapsedNanos: Long): Long =
        Clock.now() - (Clock.elapsedRealtime() - elapsedNanos / 1_000_000)

    // the time keys of com.tm.storage.cache
    /**
     * The start of the UTC hour of the timestamp: all times of one hour give one bucket.
     */
    @JvmStatic
    fun toTimeBucket(timestamp: Long): Long = timestamp - Math.floorMod(timestamp, 3_600_000L)

    /**
     * In UTC, so 0 gives day 1 and getHourOfDay(0) gives 0.
     */
    @JvmStatic
    fun getDayOfYear(timestamp: Long): Int = utc(timestamp).get(Calendar.DAY_OF_YEAR)

    @JvmStatic
    fun getHourOfDay(timestamp: Long): Int = utc(timestamp).get(Calendar.HOUR_OF_DAY)

    /**
     * A fresh Calendar each call, so concurrent callers share nothing.
     */
    private fun utc(timestamp: Long): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = timestamp }

    /**
     * Start of the traffic query window that ends at now: the device's boot, so that the counts
     * cover what TrafficStats counts.
     */
    @JvmStatic
    fun getStartTime(now: Long): Long = now - Clock.elapsedRealtime()

    /**
     * Pairs with getStartTime, so the window runs from boot to now.
     */
    @JvmStatic
    fun getEndTime(now: Long): Long = now
}
