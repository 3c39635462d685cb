/*
 * Persists transmission counters and call-quality stats as separate preference keys, reading
 * through PreferenceStore and writing through PreferencesEditor. loadPrfStats also writes: every
 * call invokes incrementPars. It invokes incrementPdrs when the elapsed-realtime clock is below
 * the stored update time. It then saves those counters with the new time.
 */
package com.tm.o.prefs

import com.tm.monitoring.CallQualityStats
import com.tm.time.Clock

/**
 * Persistence for tx counters and prf stats.
 */
object StatsPersistence {
    private val lastDailyMessagePackedDelegate = PreferenceDelegate("KEY_LAST_DAILY_MSG_PACKED", 0L)
    @JvmStatic
    var lastDailyMessagePackedTs by lastDailyMessagePackedDelegate

    /**
     * Load tx counters.
     */
    @JvmStatic
    fun loadTxStats() : TxCounters {
        val preferences = PreferenceStore.getPrefs()

        // Missing keys default to 0, so a fresh preferences file yields all-zero counters.
        val num = preferences.getInt("tx.number", 0)
        val success = preferences.getInt("tx.success", 0)
        val failed = preferences.getInt("tx.failed", 0)
        val dropped = preferences.getInt("tx.dropped", 0)

        return TxCounters(num, success, failed, dropped)
    }

    /**
     * Save tx counters and prf stats.
     */
    @JvmStatic
    fun saveStats(txCounters: TxCounters?, stats: CallQualityStats?) {
        // When both are null there is nothing to store, so no editor is created.
        if (txCounters == null && stats == null) {
            return
        }
        val editor = PreferencesEditor()
        // Either group can be saved alone, and the keys of the other group keep their previous
        // values.
        if (txCounters != null) {
            editor.putInt("tx.number", txCounters.number)
            editor.putInt("tx.success", txCounters.success)
            editor.putInt("tx.failed", txCounters.failed)
            editor.putInt("tx.dropped", txCounters.dropped)
        }
        if (stats != null) {
            editor.putLong("prf.lt", stats.pttStart)
            editor.putLong("prf.ldrt", stats.lastUpdateTime)
            editor.putInt("prf.ut", stats.pautSeconds)
            editor.putInt("prf.rsa", stats.pars)
            editor.putInt("prf.rsd", stats.pdrs)
            editor.putInt("prf.mp", stats.pmp)
            // plm is stored under a tx-prefixed key, and loadPrfStats reads that same key back.
            editor.putLong("tx.l.aggmp", stats.plm)
        }
        editor.apply()
    }

    @JvmStatic
    fun loadPrfStats(): CallQualityStats {
        val stats = CallQualityStats()
        val preferences = PreferenceStore.getPrefs()

        stats.pttStart = preferences.getLong("prf.lt", 0)
        stats.pautSeconds = preferences.getInt("prf.ut", 0)
        stats.pars = preferences.getInt("prf.rsa", 0)
        stats.pdrs = preferences.getInt("prf.rsd", 0)
        stats.pmp = preferences.getInt("prf.mp", 0)
        stats.lastUpdateTime = preferences.getLong("prf.ldrt", 0)
        stats.plm = preferences.getLong("tx.l.aggmp", 0)

        // lastUpdateTime is on the elapsed-realtime clock (updateAutoTime, appendStats)
        val now = Clock.elapsedRealtime()
        // For example, a stored value of 5000 with now at 1200 gives now < 5000, so pdrs grows by
        // one.
        if (now < stats.lastUpdateTime) {
            // the clock restarted: the device rebooted since the last update
            stats.incrementPdrs()
        }
        // Overwriting with now makes the next load compare against the current clock.
        stats.lastUpdateTime = now
        stats.incrementPars()

        // Only the three changed fields are written back, and the other stored fields stay as
        // loaded.
        val editor = PreferencesEditor()
        editor.putInt("prf.rsa", stats.pars)
        editor.putInt("prf.rsd", stats.pdrs)
        editor.putLong("prf.ldrt", stats.lastUpdateTime)
        editor.apply()

        return stats
    }
}
