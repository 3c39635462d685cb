/*
 * Provides a property delegate that binds one SharedPreferences key and its default value. Reads
 * and writes pick the typed getter or putter from the runtime type. The type of the default
 * decides the read, so a delegate created with 0 reads an Int, while one created with 0L reads a
 * Long.
 */
package com.tm.o.prefs

import android.annotation.SuppressLint
import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * Implementation of one preference delegator.
 */
open class PreferenceDelegate<T> (private val name: String, private val defaultValue: T) {
    /**
     * Each instance fetches the preferences from PreferencesProvider at construction, which
     * triggers its lazy opening of the file.
     */
    protected val preferences: SharedPreferences = PreferencesProvider.getPreferences()

    open operator fun getValue(thisRef: Any?, property: KProperty<*>): T = readPreference(name, defaultValue)
    open operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = writePreference(name, value)

    protected fun <T> readPreference(key: String, defValue: T): T {
        @Suppress("UNCHECKED_CAST")
        return when (defValue) {
            is Long -> preferences.getLong(key, defValue)
            is String -> preferences.getString(key, defValue)
            is Int -> preferences.getInt(key, defValue)
            is Boolean -> preferences.getBoolean(key, defValue)
            is Float -> preferences.getFloat(key, defValue)
            else -> throw IllegalArgumentException("This type cannot be saved into Preferences")
        } as T
    }

    @SuppressLint("CommitPrefEdits")
    protected fun <T> writePreference(key: String, value: T) {
        val editor = preferences.edit()
        // Only Long, String, Int, Boolean and Float are accepted. Any other type, including a null
        // value, throws IllegalArgumentException before anything is staged. apply updates memory
        // at once and writes to disk asynchronously.
        when (value) {
            is Long -> editor.putLong(key, value)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> throw IllegalArgumentException("This type cannot be saved into Preferences")
        }.apply()
    }
}
