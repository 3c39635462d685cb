package com.tm.o.prefs

/**
 * Implementation of SpeedTestStore to store speedTest related values.
 */
object SpeedTestStore {
    /**
     * The literal's type fixes the stored type: these counters are Int, and the timestamp and
     * speed values are Long. Reading a key stored with the other type throws ClassCastException.
     */
    val mobileSpeedTestCountDelegate = PreferenceDelegate("KEY_SPEEDTEST_NUM_MOBILE", 0)
    val wifiSpeedTestCountDelegate = PreferenceDelegate("KEY_SPEEDTEST_NUM_WIFI", 0)
    val speedTestTsDelegate = PreferenceDelegate("KEY_SPEEDTEST_TS", 0L)

    val lastDownlinkSpeedDelegate = PreferenceDelegate("KEY_LAST_ST_DL", 0L)
    val lastDownlinkSpeedTsDelegate = PreferenceDelegate("KEY_LAST_ST_DL_TS", 0L)

    // daily speed test counter (mobile networks)
    var dailySpeedTestCounterMobile by mobileSpeedTestCountDelegate
    // daily speed test counter (wifi networks)
    var dailySpeedTestCounterWifi by wifiSpeedTestCountDelegate
    // timestamp of last speed test
    var speedTestTs by speedTestTsDelegate
    // latest measured downlink speed
    var lastMeasuredDownlinkSpeed by lastDownlinkSpeedDelegate
    // timestamp of latest measured downlink speed
    var lastMeasuredDownlinkSpeedTs by lastDownlinkSpeedTsDelegate
}
