/*
 * Wraps one SharedPreferences.Editor from PreferenceStore so that callers can chain typed puts and
 * removes, then call apply once. Each mutator skips a null or empty key and logs a
 * NullPointerException through Monitor instead. It still returns this, so a chain carries on past
 * a bad entry. Nothing is persisted until apply is called.
 */
package com.tm.o.prefs

import android.annotation.SuppressLint
import android.content.SharedPreferences
import com.tm.monitoring.Monitor

/**
 * Edit data to be stored in Android preference file.
 *
 */
@SuppressLint("CommitPrefEdits")
class PreferencesEditor {
    private val preferences: SharedPreferences = PreferenceStore.getPrefs()
    /**
     * The editor is created eagerly, one per instance, and staged changes collect here across
     * calls until apply.
     */
    private val editor: SharedPreferences.Editor = preferences.edit()

    fun putString(key: String?, value: String?): PreferencesEditor {
        // A null value is passed through to putString. Only the key is checked.
        if (null != key && 0 < key.length) {
            editor.putString(key, value)
        } else {
            reportInvalidEntry(key, value)
        }
        return this
    }

    fun putInt(key: String?, value: Int): PreferencesEditor {
        if (null != key && 0 < key.length) {
            editor.putInt(key, value)
        } else {
            reportInvalidEntry(key, value)
        }

        return this
    }

    fun putLong(key: String?, value: Long): PreferencesEditor {
        if (null != key && 0 < key.length) {
            editor.putLong(key, value)
        } else {
            reportInvalidEntry(key, value)
        }
        return this
    }

    fun putFloat(key: String?, value: Float): PreferencesEditor {
        if (null != key && 0 < key.length) {
            editor.putFloat(key, value)
        } else {
            reportInvalidEntry(key, value)
        }
        return this
    }

    fun putBoolean(key: String?, value: Boolean): PreferencesEditor {
        if (null != key && 0 < key.length) {
            editor.putBoolean(key, value)
        } else {
            reportInvalidEntry(key, value)
        }
        return this
    }

    fun remove(key: String?): PreferencesEditor {
        if (null != key && 0 < key.length) {
            editor.remove(key)
        }
        else {
            reportInvalidEntry(key, Any())
        }
        return this
    }

    fun apply() = editor.apply()

    private fun reportInvalidEntry(key: String?, value: Any?) {
        // The message includes the key, the value and the editor's toString. The exception is only
        // logged, never thrown, so callers carry on.
        Monitor.logException(NullPointerException("key or value have to be referenced - key: $key value: $value editor: $editor"))
    }
}
