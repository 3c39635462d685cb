/*
 * Tracks call-quality counters and an accumulated seconds total for one reporting period, then
 * writes them as a single JSON object and starts the next period. updateAutoTime adds the whole
 * seconds elapsed since its previous call to pautSeconds. appendStats writes the counters and the
 * seconds since pttStart and since lastUpdateTime, then calls reset. reset also clears the reboot
 * number stored in AppSettings, so every append changes persisted state as well as this object.
 */
package com.tm.monitoring

import com.tm.time.Clock
import com.tm.json.JsonMessage
import com.tm.o.prefs.AppSettings
import com.tm.o.prefs.StatsPersistence

class CallQualityStats(
    var pttStart: Long = 0,
    var pautSeconds: Int = 0,
    var pars: Int = 0,
    var lastUpdateTime: Long = 0,
    var pdrs: Int = 0,
    var pmp: Int = 0,
    var plm: Long = 0
) {

    /**
     * Method to increment the pmp
     */
    fun incrementPmp() {
        pmp++
    }

    /**
     * Method to increment the pdrs
     */
    fun incrementPdrs() {
        pdrs++
    }

    /**
     * Method to increment the pars
     */
    fun incrementPars() {
        pars++
    }

    /**
     * Method to update the AutoTime
     */
    fun updateAutoTime() {
        val now = Clock.elapsedRealtime()
        // The first call only records the time, because lastUpdateTime is still 0. Example: last
        // 10_000, now 12_500 adds 2 seconds, and the 500 ms remainder is dropped once
        // lastUpdateTime moves to now.
        if (lastUpdateTime > 0 && now > lastUpdateTime) {
            val seconds = (now - lastUpdateTime) / 1000
            pautSeconds += seconds.toInt() // Add the time difference to the pautSeconds
        }
        lastUpdateTime = now // Update the lastUpdateTime
    }

    /**
     * Method to create the Json Object
     */
    fun appendStats(stringBuilder: StringBuilder, pttTime: Long, autoTime: Long) {
        val callQuality = JsonMessage()

        if (pttStart > 0) {
            // Gives whole seconds since pttStart, e.g. pttStart 1_000 and pttTime 61_000 give 60.
            val timeDiff = (pttTime - pttStart) / 1000
            callQuality.put("ptt", timeDiff)
        }
        // Adds the not-yet-counted time to the total, e.g. pautSeconds 30, lastUpdateTime 5_000
        // and autoTime 9_000 give 34.
        val paut = pautSeconds + (autoTime - lastUpdateTime) / 1000
        callQuality.put("paut", paut)

        callQuality.put("pars", pars)
        callQuality.put("pdrs", pdrs)
        callQuality.put("pmp", pmp)
        callQuality.putDate("plm", plm)
        callQuality.put("preb", AppSettings.getRebootNumber())
        callQuality.putDate("pldm",StatsPersistence.lastDailyMessagePackedTs)
        stringBuilder.append(callQuality.toString())
        // Resetting right after writing makes the next report count from the timestamps given
        // here; plm keeps its value.
        reset(pttTime, autoTime)
    }

    fun reset(start: Long, updated: Long) {
        pttStart = start
        this.lastUpdateTime = updated
        pautSeconds = 0
        pars = 0
        pdrs = 0
        pmp = 0
        // The reboot number has just been reported as preb, so it is zeroed together with the
        // counters.
        AppSettings.setRebootNumber(0)
    }
}
