/*
 * Converts strings to and from NO_WRAP Base64 over UTF-8 bytes. On failure, either function logs
 * the exception and returns its input unchanged.
 */
package com.tm.o.prefs

import android.util.Base64
import com.tm.monitoring.Monitor

object Base64Codec {
    @JvmStatic
    fun decodeBase64(value: String) : String = try {
        Base64.decode(value.toByteArray(), Base64.NO_WRAP).toString(Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        Monitor.logException(e)
        value
    }

    @JvmStatic
    fun encodeBase64(value: String): String = try {
        Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    } catch (e: Exception) {
        Monitor.logException(e)
        value
    }
}
