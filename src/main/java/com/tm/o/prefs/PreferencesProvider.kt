/*
 * Opens the app's private preferences file, named by Monitor's config, on first access and caches
 * it for every later getPreferences call.
 */
package com.tm.o.prefs

import android.content.Context
import android.content.SharedPreferences
import com.tm.time.Clock
import com.tm.monitoring.Monitor

/**
 * PreferenceProvider singleton.
 */
internal object PreferencesProvider {
    private val lazyPreferences: SharedPreferences by lazy {
        val context = Monitor.getContext()
        val config = Monitor.getConfig()
        val sharedPreferences = context.getSharedPreferences(config.localPrefsName, Context.MODE_PRIVATE)

        // Stamps the time from Clock.now() only when the key is absent, so it keeps the file's
        // first initialisation time.
        if (sharedPreferences.contains("KEY_PREF_FILE_INIT_TS").not()) {
            sharedPreferences.edit().apply {
                putLong("KEY_PREF_FILE_INIT_TS", Clock.now())
            }.apply()
        }

        sharedPreferences
    }

    fun getPreferences(): SharedPreferences {
        return lazyPreferences
    }
}
