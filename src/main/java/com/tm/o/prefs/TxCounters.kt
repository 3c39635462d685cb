/*
 * Holds mutable transmission counters. Each next method returns the current value and then
 * increments it, in post-increment style.
 */
package com.tm.o.prefs

/**
 * Tx counters.
 *
 */
class TxCounters(number: Int, success: Int, failed: Int, dropped: Int) {
    var success: Int
    var failed: Int
    var dropped: Int
    private val mask = 0xFFFF

    // kept within 16 bits
    var number: Int = number
        get() = field and mask
        set(number) {
            // For example, setting 65535 + 1 stores 65536 and 0xFFFF = 0, so number wraps to zero.
            // The other counters are not masked.
            field = number and mask
        }

    init {
        this.success = success
        this.failed = failed
        this.dropped = dropped
    }

    fun nextNumber(): Int {
        val ret = number
        number = number + 1
        return ret
    }

    fun nextSuccess(): Int {
        val ret = success
        success = success + 1
        return ret
    }

    fun nextDropped(): Int {
        val ret = dropped
        dropped = dropped + 1
        return ret
    }

    fun nextFailed(): Int {
        val ret = failed
        failed = failed + 1
        return ret
    }
}
