/*
 * Keeps the API log entry count in private shared preferences under "KEY_LOG_COUNT", defaulting to
 * 0. The preferences object is opened on first use, named from the monitor configuration, and
 * cached in a static field.
 */
package com.tm.storage.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.tm.monitoring.Monitor;

public class LogPrefs {

    public static SharedPreferences prefs;

    public void setLogCount(int logCount) {
        putInt("KEY_LOG_COUNT", logCount);
    }


    public int getLogCount() {
        return getInt("KEY_LOG_COUNT", 0);
    }

    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            final String prefsName = Monitor.getConfig().getLogPrefsName();
            prefs = Monitor.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        getPrefs().edit().putInt(key, value).apply();
    }

}
