/*
 * Holds the app's persisted settings as static getters and setters over the shared preference file
 * managed by PreferenceStore. Most pairs map one fixed key to one typed value, and each getter
 * picks its own default, such as -1, 0, an empty string, null or the current time. A few getters
 * create and store a value on first use. Two getters use sentinel ints so that an unset key reads
 * as null. importSettings writes a batch of typed key/value entries from the config through one
 * editor.
 */
package com.tm.o.prefs;

import android.text.TextUtils;

import com.tm.config.NetPerformConfig;
import com.tm.device.OperatorInfo;
import com.tm.events.DeviceState;
import com.tm.monitoring.Monitor;
import com.tm.storage.ByteEncoder;
import com.tm.time.Clock;

import java.security.SecureRandom;
import java.util.Random;

public class AppSettings extends PreferenceStore {

	private static final String PREFKEY_LAST_RIL_LOG_APPEND = "PREFKEY_LAST_RIL_LOG_APPEND";

	/**
	 * The caller picks the default here, whereas most getters fix their own; the long result is
	 * boxed into a Long.
	 */
	public static Long getLastRilLogAppend(long defValue) {
		return getLong(PREFKEY_LAST_RIL_LOG_APPEND, defValue);
	}

	public static void setLastRilLogAppend(Long lastRilLogAppend) {
		setLong(PREFKEY_LAST_RIL_LOG_APPEND, lastRilLogAppend);
	}

	private static final String PREFKEY_LAST_CALL_LOG_APPEND = "PREFKEY_LAST_CALL_LOG_APPEND";

	/**
	 * Reads -1 when the key was never written.
	 */
	public static Long getLastCallLogAppend() {
		return getLong(PREFKEY_LAST_CALL_LOG_APPEND, -1);
	}

	public static void setLastCallLogAppend(Long lastCallTimestamp) {
		setLong(PREFKEY_LAST_CALL_LOG_APPEND, lastCallTimestamp);
	}

	private static final String PREFKEY_LAST_NR_HASH = "PREFKEY_LAST_NR_HASH";

	/**
	 * Returns null, not an empty string, until setLastNrHash has stored a value.
	 */
	public static String getLastNrHash() {
		return getString(PREFKEY_LAST_NR_HASH);
	}

	public static void setLastNrHash(String hash) {
		setString(PREFKEY_LAST_NR_HASH, hash);
	}

	private static final String PREFKEY_LAST_NR_HASH_TIMESTAMP = "PREFKEY_LAST_NR_HASH_TIMESTAMP";

	public static Long getLastNrHashTimestamp() {
		return getLong(PREFKEY_LAST_NR_HASH_TIMESTAMP, -1);
	}

	public static void setLastNrHashTimestamp(Long timestamp) {
		setLong(PREFKEY_LAST_NR_HASH_TIMESTAMP, timestamp);
	}

	private static final String PREFKEY_UNKNOWN_TETHERING_INTERFACE = "PREFKEY_UNKNOWN_TETHERING_INTERFACE";

	public static String getUnknownTetheringInterface() {
		return getString(PREFKEY_UNKNOWN_TETHERING_INTERFACE);
	}

	public static void setUnknownTetheringInterface(String tetheringInterface) {
		setString(PREFKEY_UNKNOWN_TETHERING_INTERFACE, tetheringInterface);
	}

	private static final String PREFKEY_DURATION_LAST_CALL = "PREFKEY_DURATION_LAST_CALL";

	public static int getLastCallDuration() {
		return getInt(PREFKEY_DURATION_LAST_CALL, 0);
	}

	public static void setLastCallDuration(int lastCallDuration) {
		setInt(PREFKEY_DURATION_LAST_CALL, lastCallDuration);
	}

	private static final String KEY_OPT_INOUT = "KEY_OPT_INOUT";
	private static final String KEY_OPT_IN_TS = "KEY_OPT_IN_TS";

	private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
	private static final String KEY_DEVICE_ROOT_STATE = "KEY_DEVICE_ROOT_STATE";

	/**
	 * -4242 marks a never-written key and is returned as null. Any stored value above zero reads
	 * as true, so setOptInOut(1) gives true and 0 or -1 give false. A stored -4242 would itself
	 * read as null.
	 */
	public static Boolean getOptInOut() {
		int value = getInt(KEY_OPT_INOUT, -4242);
		return value == -4242 ? null : value > 0 ? true : false;
	}

	public static void setOptInOut(int optIn) {
		setInt(KEY_OPT_INOUT, optIn);
	}

	public static long getOptInTs() {
		return getLong(KEY_OPT_IN_TS, -1);
	}

	public static void setOptInTs(long ts) {
		setLong(KEY_OPT_IN_TS, ts);
	}

	private static final String PREFKEY_DISPLAY_STATE = "PREFKEY_DISPLAY_STATE";

	public static int getDisplayState() {
		// An unset key falls back to the numeric value of DisplayState.STATE_UNKNOWN.
		return getInt(PREFKEY_DISPLAY_STATE, DeviceState.DisplayState.STATE_UNKNOWN.getValue());
	}

	public static void setDisplayState(int displayState) {
		setInt(PREFKEY_DISPLAY_STATE, displayState);
	}

	public static String getDeviceId() {
		// Empty string, not null, when no id was stored.
		return getStringOr(KEY_DEVICE_ID, "");
	}

	public static void setDeviceId(String deviceId) {
		setString(KEY_DEVICE_ID, deviceId);
	}

	private static final String KEY_RANDOM_ID_2 = "KEY_RANDOM_ID_2";

	/**
	 * Creates the id on first use: 8 bytes from SecureRandom are encoded by ByteEncoder and
	 * stored. Later calls return the same string until clearRandomIds empties it.
	 */
	public static String getRandomId2() {
		String id = getStringOr(KEY_RANDOM_ID_2, "");

		// An empty string triggers regeneration, whether it comes from an unset key or from
		// clearRandomIds.
		if (TextUtils.isEmpty(id)) {
			Random random = new SecureRandom();
			byte[] bytes = new byte[8];
			random.nextBytes(bytes);
			id = ByteEncoder.encode(bytes);
			setString(KEY_RANDOM_ID_2, id);
		}
		return id;
	}

	private static final String KEY_SCEME_ID = "KEY_SCEME_ID";

	public static void setSchemeId(int schemeId) {
		setInt(KEY_SCEME_ID, schemeId);
	}

	private static final String KEY_RANDOM_ID_3 = "KEY_RANDOM_ID_3";

	public static String getRandomId3() {
		// Same generate-on-first-use scheme as getRandomId2, under its own key.
		String id = getStringOr(KEY_RANDOM_ID_3, "");

		if (TextUtils.isEmpty(id)) {
			Random random = new SecureRandom();
			byte[] bytes = new byte[8];
			random.nextBytes(bytes);
			id = ByteEncoder.encode(bytes);
			setString(KEY_RANDOM_ID_3, id);
		}
		return id;
	}

	private static final String KEY_RANDOM_ID_1 = "KEY_RANDOM_ID_1";

	public static String getRandomId1() {
		// Same scheme again for the third key.
		String id = getStringOr(KEY_RANDOM_ID_1, "");

		if (TextUtils.isEmpty(id)) {
			Random random = new SecureRandom();
			byte[] bytes = new byte[8];
			random.nextBytes(bytes);
			id = ByteEncoder.encode(bytes);
			setString(KEY_RANDOM_ID_1, id);
		}
		return id;
	}

	/**
	 * Writes empty strings rather than removing the keys. getRandomId1, 2 and 3 treat an empty
	 * string as missing, so each mints a new id on its next call. All three puts go through one
	 * editor and a single apply.
	 */
	public static void clearRandomIds() {
		PreferencesEditor editor = new PreferencesEditor();
		editor.putString(KEY_RANDOM_ID_1, "");
		editor.putString(KEY_RANDOM_ID_2, "");
		editor.putString(KEY_RANDOM_ID_3, "");
		editor.apply();
	}

	public static void setDeviceRootState(boolean isRoot) {
		setBoolean(KEY_DEVICE_ROOT_STATE, isRoot);
	}

	public static boolean getDeviceRootState() {
		// False until setDeviceRootState has stored a value.
		return getBoolean(KEY_DEVICE_ROOT_STATE, false);
	}

	private static final String KEY_LAST_VERSION_CODE = "KEY_LAST_VERSION_CODE";
	private static final String KEY_LAST_CORELIB_VERSION_CODE = "KEY_LAST_CORELIB_VERSION_CODE";
	private static final String KEY_LAST_CORELIB_VERSION = "KEY_LAST_CORELIB_VERSION";

	public static int getLastVersionCode() {
		return getInt(KEY_LAST_VERSION_CODE, 0);
	}

	public static void setLastVersionCode(int lastVersionCode) {
		setInt(KEY_LAST_VERSION_CODE, lastVersionCode);
	}

	public static int getLastCorelibVersionCode() {
		return getInt(KEY_LAST_CORELIB_VERSION_CODE, 0);
	}

	public static String getLastCorelibVersion() {
		return getStringOr(KEY_LAST_CORELIB_VERSION, "");
	}

	/**
	 * Version code and name are put on one editor and written by a single apply, unlike the
	 * one-key setters.
	 */
	public static void saveCorelibVersion(int corelibVersionCode, String corelibVersion) {
		PreferencesEditor editor = new PreferencesEditor();
		editor.putInt(KEY_LAST_CORELIB_VERSION_CODE, corelibVersionCode);
		editor.putString(KEY_LAST_CORELIB_VERSION, corelibVersion);
		editor.apply();
	}

	private static final String KEY_REBOOT_NUMBER = "reboot.number";

	public static int getRebootNumber() {
		return getInt(KEY_REBOOT_NUMBER, 0);
	}

	public static void setRebootNumber(int rebootNumber) {
		setInt(KEY_REBOOT_NUMBER, rebootNumber);
	}

	private static final String PREFKEY_FACETIME_LASTTRIGGER = "facetime.lasttrigger";

	public static long getFacetimeLastTrigger() {
		// When never written, this returns the current time instead of a past one. A caller
		// measuring time since the last trigger therefore sees about zero on the first read.
		return getLong(PREFKEY_FACETIME_LASTTRIGGER, Clock.now());
	}

	public static void setFacetimeLastTrigger(long current) {
		setLong(PREFKEY_FACETIME_LASTTRIGGER, current);
	}

	private static final String PREFKEY_NOTIFICATION_LASTTRIGGER = "notification.lasttrigger";

	public static long getNotificationLastTrigger(long defValue) {
		return getLong(PREFKEY_NOTIFICATION_LASTTRIGGER, defValue);
	}

	public static void setNotificationLastTrigger(long lastTrigger) {
		setLong(PREFKEY_NOTIFICATION_LASTTRIGGER, lastTrigger);
	}

	private static final String PREFKEY_SCREEN_LASTTRIGGER = "screen.lasttrigger";

	public static long getScreenLastTrigger(long defValue) {
		return getLong(PREFKEY_SCREEN_LASTTRIGGER, defValue);
	}

	public static void setScreenLastTrigger(long current) {
		setLong(PREFKEY_SCREEN_LASTTRIGGER, current);
	}

	private static final String KEY_TIMESTAMP_TM_SERVICE_OFF = "KEY_TIMESTAMP_TM_SERVICE_OFF";

	public static long getTmServiceOffTimestamp() {
		return getLong(KEY_TIMESTAMP_TM_SERVICE_OFF, -1);
	}

	public static void setTmServiceOffTimestamp(long timestamp) {
		setLong(KEY_TIMESTAMP_TM_SERVICE_OFF, timestamp);
	}

	protected static final String KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_SUFFIX = "KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_";

	/**
	 * The constant leads the key and ratSubType completes it, so ratSubType "x" reads key
	 * KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_x. Returns null when that key is unset.
	 */
	public static String getSignalLevelSourceRatValidity(String ratSubType) {
		return getString(KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_SUFFIX + ratSubType);
	}

	public static void setSignalLevelSourceRatValidity(String ratSubType, String signalInfo) {
		setString(KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_SUFFIX + ratSubType, signalInfo);
	}

	private static final String KEY_LAST_RAT_SS_TS = "KEY_LAST_RAT_SS_TS";

	public static long getLastRatSsTs() {
		// As with getFacetimeLastTrigger, an unset timestamp reads as Clock.now().
		return getLong(KEY_LAST_RAT_SS_TS, Clock.now());
	}

	public static void setLastRatSsTs(long timestamp) {
		setLong(KEY_LAST_RAT_SS_TS, timestamp);
	}

	private static final String KEY_LAST_RAT = "KEY_LAST_RAT";

	public static int getLastRat() {
		return getInt(KEY_LAST_RAT, 0);
	}

	public static void setLastRat(int rat) {
		setInt(KEY_LAST_RAT, rat);
	}

	private static final String KEY_USAGE_ACCESS_REQUIRED = "KEY_USAGE_ACCESS_REQUIRED";

	public static Boolean getUsageAccessRequired() {
		// -4711 flags a never-written key and yields null. The setter only stores 1 or 0, so a
		// written value always reads back as true or false.
		int value = getInt(KEY_USAGE_ACCESS_REQUIRED, -4711);
		return value == -4711 ? null : value > 0;
	}

	public static void setUsageAccessRequired(boolean usageAccessRequired) {
		setInt(KEY_USAGE_ACCESS_REQUIRED, usageAccessRequired ? 1 : 0);
	}

	private static final String KEY_SIM_OPERATOR_INFO = "simOperatorInfo";

	public static OperatorInfo getSimOperatorInfo() {
		// An unset key hands an empty string to OperatorInfo.parse.
		return OperatorInfo.parse(getStringOr(KEY_SIM_OPERATOR_INFO, ""));
	}

	public static void setSimOperatorInfo(OperatorInfo operatorInfo) {
		// Stores the string form of the serialized object, which getSimOperatorInfo parses back; a
		// null operatorInfo throws here.
		setString(KEY_SIM_OPERATOR_INFO, operatorInfo.serialize().toString());
	}

	private static final String KEY_LAST_SERVICE_STATE = "KEY_LAST_SERVICE_STATE";

	public static int getLastServiceState() {
		// -1 when no state has been stored.
		return getInt(KEY_LAST_SERVICE_STATE, -1);
	}

	public static void setLastServiceState(int state) {
		setInt(KEY_LAST_SERVICE_STATE, state);
	}

	public enum ValueType {
		UNKNOWN, STRING, INTEGER, LONG, FLOAT, BOOLEAN;

		ValueType() { }
	}

	/**
	 * Maps the one-letter type codes used by importSettings. Any other code, including upper case
	 * such as "S", gives UNKNOWN. A null code throws, as a switch on a null String does.
	 */
	public static ValueType parseValueType(String simpleCode) {
		switch (simpleCode) {
			case "s":
				return ValueType.STRING;
			case "i":
				return ValueType.INTEGER;
			case "l":
				return ValueType.LONG;
			case "f":
				return ValueType.FLOAT;
			case "b":
				return ValueType.BOOLEAN;
			default:
				return ValueType.UNKNOWN;
		}
	}

	private static final String KEY_HEART_BEAT_STATE = "KEY_HEART_BEAT_STATE";

	public static boolean getHeartBeatState() {
		return getBoolean(KEY_HEART_BEAT_STATE, false);
	}

	public static void setHeartBeatState(boolean isActive) {
		setBoolean(KEY_HEART_BEAT_STATE, isActive);
	}

	private static final String KEY_ANON_MODES = "KEY_ANON_MODES";

	public static void setAnonModes(String anonModes) {
		setString(KEY_ANON_MODES, anonModes);
	}

	public static String getAnonModes() {
		return getStringOr(KEY_ANON_MODES, "");
	}

	private static final String KEY_AUTO_TEST_MSG_TRANS = "KEY_AUTO_TEST_MSG_TRANS";

	public static void setAutoTestMsgTrans(long timestamp) {
		setLong(KEY_AUTO_TEST_MSG_TRANS, timestamp);
	}

	public static long getAutoTestMsgTrans() {
		// 0 rather than -1 when unset, unlike most other timestamps here.
		return getLong(KEY_AUTO_TEST_MSG_TRANS, 0);
	}

	private static final String KEY_LIMITS_DATA = "KEY_LIMITS_DATA";

	public static void setLimitsData(String limitsData) {
		// Stored Base64-encoded, so it must be read with getLimitsData; getString would return the
		// encoded text.
		setEncodedString(KEY_LIMITS_DATA, limitsData);
	}

	public static String getLimitsData() {
		// Decodes on read; stored text that isn't valid Base64 is logged and comes back as an
		// empty string.
		return getDecodedString(KEY_LIMITS_DATA, "");
	}

	private static final String KEY_LIMITS_VOICE = "KEY_LIMITS_VOICE";

	public static void setLimitsVoice(String limitsVoice) {
		setEncodedString(KEY_LIMITS_VOICE, limitsVoice);
	}

	public static String getLimitsVoice() {
		return getDecodedString(KEY_LIMITS_VOICE, "");
	}

	private static final String KEY_LAST_DB_STORE_TRANSACTION = "bat.last_db_store_transaction";

	public static void setLastDbStoreTransaction(long ts) {
		setLong(KEY_LAST_DB_STORE_TRANSACTION, ts);
	}

	public static long getLastDbStoreTransaction() {
		// Unset reads as the current time, as with the other Clock.now() defaults.
		return getLong(KEY_LAST_DB_STORE_TRANSACTION, Clock.now());
	}

	private static final String KEY_OUI_EASYBOX = "KEY_OUI_EASYBOX";
	private static final String KEY_OUI_FRITZBOX = "KEY_OUI_FRITZBOX";

	public static String getOuiEasybox() {
		return getStringOr(KEY_OUI_EASYBOX, "");
	}

	public static String getOuiFritzbox() {
		return getStringOr(KEY_OUI_FRITZBOX, "");
	}

	public static void setOuiEasybox(String oui) {
		setString(KEY_OUI_EASYBOX, oui);
	}

	public static void setOuiFritzbox(String oui) {
		setString(KEY_OUI_FRITZBOX, oui);
	}

	// each entry is {key, value, type code}
	public static void importSettings(NetPerformConfig config) {
		// An empty list skips creating an editor, so nothing is written.
		if (!config.getResetPrefs().isEmpty()) {
			PreferencesEditor editor = new PreferencesEditor();
			for (String[] entry : config.getResetPrefs()) {
				String key = entry[0];
				String value = entry[1];
				// entry[2] is the type code for parseValueType. For example, {"k", "5", "i"}
				// stores int 5 under "k".
				ValueType type = parseValueType(entry[2]);
				try {
					switch (type) {
					// Entries with unknown type codes are skipped without logging.
					case UNKNOWN:
						break;
					case STRING:
						editor.putString(key, value);
						break;
					case INTEGER:
						// A value that doesn't parse, such as "abc" for an int, throws here. The
						// catch logs it and moves on to the next entry, so one bad entry doesn't
						// stop the rest.
						editor.putInt(key, Integer.parseInt(value));
						break;
					case LONG:
						editor.putLong(key, Long.parseLong(value));
						break;
					case FLOAT:
						editor.putFloat(key, Float.parseFloat(value));
						break;
					case BOOLEAN:
						// Boolean.parseBoolean never throws: any text other than "true", in any
						// letter case, stores false.
						editor.putBoolean(key, Boolean.parseBoolean(value));
						break;
					}
				}
				catch (Exception ex) {
					Monitor.logException(ex);
				}
			}
			// One apply after the loop writes every entry that parsed.
			editor.apply();
		}
	}

	private static final String KEY_APP_USAGE_MOBILE_QUERY_TS = "KEY_APP_USAGE_MOBILE_QUERY_TS";

	public static long getAppUsageMobileQueryTs(long defValue) {
		// The caller supplies the default, so first-run behaviour is up to it; the two getters
		// below work the same way.
		return getLong(KEY_APP_USAGE_MOBILE_QUERY_TS, defValue);
	}

	public static void setAppUsageMobileQueryTs(long ts) {
		setLong(KEY_APP_USAGE_MOBILE_QUERY_TS, ts);
	}

	private static final String KEY_APP_USAGE_WIFI_QUERY_TS = "KEY_APP_USAGE_WIFI_QUERY_TS";

	public static long getAppUsageWifiQueryTs(long defValue) {
		return getLong(KEY_APP_USAGE_WIFI_QUERY_TS, defValue);
	}

	public static void setAppUsageWifiQueryTs(long ts) {
		setLong(KEY_APP_USAGE_WIFI_QUERY_TS, ts);
	}

	private static final String KEY_APP_USAGE_QUERY_TS = "KEY_APP_USAGE_QUERY_TS";

	public static long getAppUsageQueryTs(long defValue) {
		return getLong(KEY_APP_USAGE_QUERY_TS, defValue);
	}

	public static void setAppUsageQueryTs(long ts) {
		setLong(KEY_APP_USAGE_QUERY_TS, ts);
	}

	private static final String KEY_LAST_CALL_TS = "KEY_LAST_CALL_TS";

	public static void setLastCallTs(long ts) {
		setLong(KEY_LAST_CALL_TS, ts);
	}

	public static long getLastCallTs(long defValue) {
		return getLong(KEY_LAST_CALL_TS, defValue);
	}

	// the number of the last call, for the redial check of the next one
	private static final String KEY_LAST_MSISDN = "KEY_LAST_MSISDN";

	public static String getLastMsisdn() {
		// Null until setLastMsisdn has stored a value.
		return getString(KEY_LAST_MSISDN);
	}

	public static void setLastMsisdn(String msisdn) {
		setString(KEY_LAST_MSISDN, msisdn);
	}
}
