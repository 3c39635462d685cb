/*
 * Wraps one SharedPreferences file, opened lazily on first access, with static typed getters and
 * setters that subclasses such as AppSettings build on. Each setter creates its own
 * PreferencesEditor and applies a single key. getDecodedString and setEncodedString add a Base64
 * layer over plain strings.
 */
package com.tm.o.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tm.monitoring.Monitor;
import com.tm.time.Clock;

public abstract class PreferenceStore {

	public static SharedPreferences prefs;

	/**
	 * The file name comes from Monitor's config and the context from Monitor, so both must be
	 * ready before the first read or write. Later calls reuse the cached instance.
	 */
	public static SharedPreferences getPrefs() {
		if (prefs == null) {
			String filename = Monitor.getConfig().getLocalPrefsName();
			prefs = Monitor.getContext().getSharedPreferences(filename, Context.MODE_PRIVATE);

			// remember when the preference file was first created
			if(prefs != null && !prefs.contains("KEY_PREF_FILE_INIT_TS")){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("KEY_PREF_FILE_INIT_TS", Clock.now());
				editor.apply();
			}
		}
		return prefs;
	}

	public static int getInt(String key, int defValue) {
		return getPrefs().getInt(key, defValue);
	}

	public static void setInt(String key, int value) {
		PreferencesEditor editor = new PreferencesEditor();
		editor.putInt(key, value);
		editor.apply();
	}

	public static long getLong(String key, long defValue) {
		return getPrefs().getLong(key, defValue);
	}

	public static void setLong(String key, long value) {
		PreferencesEditor editor = new PreferencesEditor();
		editor.putLong(key, value);
		editor.apply();
	}

	public static String getString(String key) {
		return getPrefs().getString(key, null);
	}

	public static String getStringOr(String key, String defValue) {
		return getPrefs().getString(key, defValue);
	}

	public static void setString(String key, String value) {
		PreferencesEditor editor = new PreferencesEditor();
		editor.putString(key, value);
		editor.apply();
	}

	// values written by setEncodedString are stored Base64-encoded
	public static String getDecodedString(String key, String defValue) {
		// For an absent key, the default itself goes through the decoder. Text that isn't valid
		// Base64 is logged and the default is returned.
		String encodedValue = getStringOr(key, defValue);
		try {
			return new String(Base64.decode(encodedValue.getBytes(), Base64.NO_WRAP));
		} catch (IllegalArgumentException e) {
			Monitor.logException(e);
			return defValue;
		}
	}

	public static void setEncodedString(String key, String value) {
		try {
			// A null value throws here and is logged, so nothing is stored for the key.
			String encodedValue = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
			setString(key, encodedValue);
		} catch (Exception e) {
			Monitor.logException(e);
		}
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	public static void setBoolean(String key, boolean value) {
		PreferencesEditor editor = new PreferencesEditor();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static long getInitTimestamp() {
		return getLong("KEY_PREF_FILE_INIT_TS", 0);
	}
}
