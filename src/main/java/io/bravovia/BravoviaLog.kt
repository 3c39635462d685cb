/*
 * Writes verbose Logcat lines under TAG; JvmStatic lets Java call v statically.
 */
package io.bravovia

import android.util.Log

/**
 * Logcat output of the SDK, under one tag.
 */
object BravoviaLog {

    private const val TAG = "BravoviaLog"

    @JvmStatic
    fun v(message: String) {
        Log.v(TAG, message)
    }
}
