/*
 * Typed view over the config parameters held by BaseConfig, with one getter per "core.*" key, each
 * falling back to its own default. A static map records the ValueType of every known key, worked
 * out from the Java type of that key's default value. Beyond the parameters, it holds per-config
 * ConfigSettings and BaseTestConfig objects, fixed SDK version data used by ConfigLoader's
 * compatibility check, and two static values shared by all instances.
 */
package com.tm.config;

import com.tm.settings.ConfigSettings;
import com.tm.speedtest.BaseTestConfig;
import com.tm.storage.BaseConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetPerformConfig extends BaseConfig {
    /**
     * Value kinds a parameter can have; valueTypeOf maps a Java default value to one of them.
     */
    public enum ValueType {
	STRING,
	BOOLEAN,
	INT,
	LONG,
	DOUBLE,
	STRING_ARRAY
    }
    
    private static final String DEFAULT_DB_NAME = "ro_core.db";
    private static final String PARAM_DB_NAME = "core.db.name";
    private static final String DEFAULT_LOCAL_PREFS_NAME = "ro_core_prefs";
    private static final String PARAM_LOCAL_PREFS_NAME = "core.localprefs.name";
    private static final String DEFAULT_LOG_PREFS_NAME = "ro_core_logs";
    private static final String PARAM_LOG_PREFS_NAME = "core.logprefs.name";
    private static final String PARAM_OPTIN_AUTO = "core.flag.optin.auto";
    private static final String PARAM_KEY_Y1 = "core.flag.key_y1";
    private static final String DEFAULT_CONNTEST_URL = "https://www.google.com/favicon.ico";
    private static final String PARAM_CONNTEST_URL = "core.conntest.url";
    private static final int DEFAULT_BATTERY_LEVEL_THRESHOLD = 5;
    private static final String PARAM_BATTERY_LEVEL_THRESHOLD = "core.battery.level.threshold";
    /**
     * Empty default shared by the URL parameters, so an absent URL reads as "" rather than null.
     */
    private static final String DEFAULT_URL = "";
    private static final String PARAM_CONFIG_ID = "core.config.id";
    private static final String PARAM_IS_PRODUCTION = "core.config.isproduction";
    private static final String PARAM_SDK_COMPAT = "core.config.sdk.compat";
    private static final String PARAM_LZ_01 = "core.lz.01";
    private static final String PARAM_LZ_DEBUG = "core.lz.debug";
    private static final String PARAM_FBK_QOS_URL = "core.url.fbk.QoS";
    private static final String PARAM_FBK_APP_URL = "core.url.fbk.App";
    private static final String PARAM_FBK_SPEEDOTHERS_URL = "core.url.fbk.SpeedOthers";
    private static final String PARAM_WIFI_INTERVAL_HOURS = "core.tx.interval.wifi.hours";
    /**
     * Hour defaults for the wifi, mobile and store intervals: 22, 30 and 36. Each is used both in
     * the defaults map and by its getter.
     */
    private static final long DEFAULT_WIFI_INTERVAL_HOURS = 22;
    private static final String PARAM_MOBILE_INTERVAL_HOURS = "core.tx.interval.mobile.hours";
    private static final long DEFAULT_MOBILE_INTERVAL_HOURS = 30;
    private static final String PARAM_STORE_INTERVAL_HOURS = "core.tx.interval.store.hours";
    private static final long DEFAULT_STORE_INTERVAL_HOURS = 36;
    private static final String PARAM_CFG_URL = "core.url.cfg";
    private static final String PARAM_FMT_URL = "core.url.fmt";
    private static final String PARAM_STORE_SERVICE_URL = "core.url.service.store";
    private static final String DEFAULT_STORE_SERVICE_URL = "/Services/StoreMessage/";
    private static final String PARAM_FEEDBACK_SERVICE_URL = "core.url.service.feedback";
    private static final String DEFAULT_FEEDBACK_SERVICE_URL = "/Services/Feedback/";
    private static final String PARAM_LOCATION_CFG = "core.location.cfg.speedtest";
    private static final String PARAM_LOCATIONS_PERSISTENT = "core.locations.persistent";
    private static final String PARAM_LOCATIONS_MAX = "core.locations.max";
    private static final String PARAM_LOCATIONS_WIFISCAN = "core.locations.wifi.scan";
    private static final String PARAM_CRIT_ACC_MIN = "core.locations.crit.acc.min";
    private static final String PARAM_CRIT_DUR = "core.locations.crit.dur";
    private static final String PARAM_CRIT_DIST = "core.locations.crit.dist";
    private static final String PARAM_CRIT_DIST_SHORT = "core.locations.crit.dist.short";
    private static final String PARAM_CRIT_ACC = "core.locations.crit.acc";
    private static final String PARAM_CRIT_FORCE = "core.locations.crit.force";
    private static final String PARAM_RESET_APPTRACES = "core.reset.apptraces";
    private static final String PARAM_RESET_VOICEDATA = "core.reset.voicedata";
    private static final String PARAM_RESET_QOSTRACE = "core.reset.qostrace";
    private static final String PARAM_RESET_CONNECTIONSETUP = "core.reset.connectionsetup";
    private static final String PARAM_RESET_SPEEDTESTHISTORY = "core.reset.speedtesthistory";
    private static final String PARAM_RESET_SCHEDULEDTASKS = "core.reset.scheduledtasks";
    private static final String PARAM_RESET_FACETIME = "core.reset.facetime";
    private static final String PARAM_RESET_BATTERY = "core.reset.battery";
    private static final String PARAM_RESET_RATTRACE = "core.reset.rattrace";
    private static final String PARAM_RESET_SERVICESTATETRACE = "core.reset.servicestatetrace";
    private static final String PARAM_RESET_SIGNALSTRENGTH = "core.reset.signalstrength";
    private static final String PARAM_RESET_PREF_KEYS = "core.reset.prefs.keys";
    private static final String PARAM_RESET_PREF_VALUES = "core.reset.prefs.values";
    private static final String PARAM_RESET_PREF_VALUETYPES = "core.reset.prefs.valuetypes";
    private static final String PARAM_WIFI_SSID_FILTER = "core.wifi.ssid.filter";
    private static final String PARAM_WIFI_SSID_MASK = "core.wifi.ssid.mask";
    private static final String PARAM_WIFI_CAP = "core.wifi.cap";
    private static final String PARAM_PROC_FLAG = "core.flag.proc";
    private static final String PARAM_DEBUG_TRACE = "core.flag.debugtrace";
    
    /**
     * Empty arrays used as getter defaults; they also give their keys the STRING_ARRAY type in the
     * defaults map.
     */
    public static final String[] DEFAULT_SSID_FILTER = {};
    public static final String[] EMPTY_PREF_KEYS = {};
    public static final String[] EMPTY_PREF_VALUES = {};
    public static final String[] EMPTY_PREF_VALUETYPES = {};
    
    /**
     * Static and shared by all configs; isProcFlag uses its current value as the default.
     */
    public static boolean procFlag = false;
    
    /**
     * Static and not read from config parameters; getRetryLimit returns it as is.
     */
    public static int retryLimit = 5;
    /**
     * Maps every known key to the ValueType of its default. It must be declared before the static
     * block below, because static initializers run in text order and the block would otherwise
     * find it null.
     */
    public static final HashMap<String, ValueType> defaults = new HashMap<>();
    
    static {
        // Each entry's type comes from the boxed default: 0L gives LONG, false gives BOOLEAN, ""
        // gives STRING, 300 gives INT and 10.0 gives DOUBLE. Changing a literal's type here, such
        // as 300 to 300L, changes the recorded type.
        defaults.put(PARAM_CONFIG_ID, valueTypeOf(0L));
        defaults.put(PARAM_IS_PRODUCTION, valueTypeOf(false));
	defaults.put(PARAM_SDK_COMPAT, valueTypeOf(""));
        defaults.put(PARAM_LZ_01, valueTypeOf(""));
        defaults.put(PARAM_LZ_DEBUG, valueTypeOf(""));
        defaults.put(PARAM_WIFI_INTERVAL_HOURS, valueTypeOf(DEFAULT_WIFI_INTERVAL_HOURS));
        defaults.put(PARAM_MOBILE_INTERVAL_HOURS, valueTypeOf(DEFAULT_MOBILE_INTERVAL_HOURS));
        defaults.put(PARAM_STORE_INTERVAL_HOURS, valueTypeOf(DEFAULT_STORE_INTERVAL_HOURS));
        defaults.put(PARAM_FBK_QOS_URL, valueTypeOf(DEFAULT_URL));
        defaults.put(PARAM_FBK_APP_URL, valueTypeOf(DEFAULT_URL));
	defaults.put(PARAM_FBK_SPEEDOTHERS_URL, valueTypeOf(DEFAULT_URL));
	defaults.put(PARAM_STORE_SERVICE_URL, valueTypeOf(DEFAULT_STORE_SERVICE_URL));
	defaults.put(PARAM_FEEDBACK_SERVICE_URL, valueTypeOf(DEFAULT_FEEDBACK_SERVICE_URL));
        defaults.put(PARAM_CFG_URL, valueTypeOf(DEFAULT_URL));
        defaults.put(PARAM_LOCATION_CFG, valueTypeOf(DEFAULT_URL));
        defaults.put(PARAM_FMT_URL, valueTypeOf(DEFAULT_URL));
        defaults.put(PARAM_DB_NAME, valueTypeOf(DEFAULT_DB_NAME));
        defaults.put(PARAM_LOCAL_PREFS_NAME, valueTypeOf(DEFAULT_LOCAL_PREFS_NAME));
        defaults.put(PARAM_LOG_PREFS_NAME, valueTypeOf(DEFAULT_LOG_PREFS_NAME));
	defaults.put(PARAM_OPTIN_AUTO, valueTypeOf(false));
        defaults.put(PARAM_KEY_Y1, valueTypeOf(false));
	defaults.put(PARAM_DEBUG_TRACE, valueTypeOf(false));
        defaults.put(PARAM_CONNTEST_URL, valueTypeOf(DEFAULT_CONNTEST_URL));
        defaults.put(PARAM_BATTERY_LEVEL_THRESHOLD, valueTypeOf(DEFAULT_BATTERY_LEVEL_THRESHOLD));
        defaults.put(PARAM_LOCATIONS_PERSISTENT, valueTypeOf(true));
        // These literal defaults are repeated in the matching getters below, so a new default must
        // be changed in both places to keep the map and the getters in step.
        defaults.put(PARAM_LOCATIONS_MAX, valueTypeOf(300));
        defaults.put(PARAM_LOCATIONS_WIFISCAN, valueTypeOf(true));
        defaults.put(PARAM_CRIT_ACC_MIN, valueTypeOf(1600));
        defaults.put(PARAM_CRIT_DUR, valueTypeOf(40000L));
        defaults.put(PARAM_CRIT_DIST, valueTypeOf(10.0));
        defaults.put(PARAM_CRIT_DIST_SHORT, valueTypeOf(300000L));
        defaults.put(PARAM_CRIT_ACC, valueTypeOf(2));
        defaults.put(PARAM_CRIT_FORCE, valueTypeOf(false));
        defaults.put(PARAM_RESET_APPTRACES, valueTypeOf(true));
      	defaults.put(PARAM_RESET_VOICEDATA, valueTypeOf(true));
	defaults.put(PARAM_RESET_QOSTRACE, valueTypeOf(true));
	defaults.put(PARAM_RESET_CONNECTIONSETUP, valueTypeOf(true));
	defaults.put(PARAM_RESET_SPEEDTESTHISTORY, valueTypeOf(true));
	defaults.put(PARAM_RESET_SCHEDULEDTASKS, valueTypeOf(true));
	defaults.put(PARAM_RESET_FACETIME, valueTypeOf(true));
	defaults.put(PARAM_RESET_SIGNALSTRENGTH, valueTypeOf(true));
	defaults.put(PARAM_RESET_BATTERY, valueTypeOf(true));
	defaults.put(PARAM_RESET_RATTRACE, valueTypeOf(true));
	defaults.put(PARAM_RESET_SERVICESTATETRACE, valueTypeOf(true));
	defaults.put(PARAM_RESET_PREF_KEYS, valueTypeOf(EMPTY_PREF_KEYS));
	defaults.put(PARAM_RESET_PREF_VALUES, valueTypeOf(EMPTY_PREF_VALUES));
	defaults.put(PARAM_RESET_PREF_VALUETYPES, valueTypeOf(EMPTY_PREF_VALUETYPES));
	defaults.put(PARAM_WIFI_SSID_FILTER, valueTypeOf(DEFAULT_SSID_FILTER));
	defaults.put(PARAM_WIFI_SSID_MASK, valueTypeOf(""));
        defaults.put(PARAM_WIFI_CAP, valueTypeOf(false));
	// Read when the class loads, while procFlag is still false, so the type is BOOLEAN whatever
	// value procFlag gets later.
	defaults.put(PARAM_PROC_FLAG, valueTypeOf(procFlag));
    }
    
    /**
     * Created with each config and never replaced, since the field is final.
     */
    public final ConfigSettings settings = new ConfigSettings();
    public final BaseTestConfig speedTestConfig = new BaseTestConfig();
    
    public ConfigSettings getSettings() {
	return settings;
    }
    
    /**
     * Fixed build identifier string, separate from the short version name used by the
     * compatibility check.
     */
    public static String getVersion() {
	return "7.0.4-20201216-092550_9c0499";
    }

    /**
     * Compares exact classes, so only String, Double, Integer, Long, Boolean and String[] map to
     * their own types. A null value throws from getClass().
     */
    public static ValueType valueTypeOf(Object value) {
	final Class<?> valueClass = value.getClass();
    
	if (String.class == valueClass) {
	    return ValueType.STRING;
	} 
	else if (Double.class == valueClass) {
	    return ValueType.DOUBLE;
	}
	else if (Integer.class == valueClass) {
	    return ValueType.INT;
	}
	else if (Long.class == valueClass) {
	    return ValueType.LONG;
	}
	else if (Boolean.class == valueClass) {
	    return ValueType.BOOLEAN;
	} 
	else if (String[].class == valueClass) {
	    return ValueType.STRING_ARRAY;
	} 
    
	// Any other class, for example Float or Short, is recorded as STRING.
	return ValueType.STRING;
    }
    
    public String getLibraryName() {
	return "CoreLib";
    }

    public int getBuildNumber() {
	return 1064;
    }

    /**
     * ConfigLoader.isVersionValid requires the config's sdk compat value to be a prefix of this
     * string, so "7.0" and "7.0.4" pass, but "7.0.5" does not.
     */
    public String getVersionName() {
	return "7.0.4";
    }
	
    /**
     * Storage names fall back to the DEFAULT_* constants when the config does not set them.
     */
    public String getDbName() {
	return getString(PARAM_DB_NAME, DEFAULT_DB_NAME);
    }
	
    public String getLocalPrefsName() {
	return getString(PARAM_LOCAL_PREFS_NAME, DEFAULT_LOCAL_PREFS_NAME);
    }
	
    public String getLogPrefsName() {
	return getString(PARAM_LOG_PREFS_NAME, DEFAULT_LOG_PREFS_NAME);
    }
	
    public boolean isOptinAuto() {
	return getBoolean(PARAM_OPTIN_AUTO, false);
    }
    
    public boolean isKeyY1() {
	return getBoolean(PARAM_KEY_Y1, false);
    }
    
    /**
     * Defaults to 0 when absent; ConfigLoader copies this value from the embedded config into its
     * static configId.
     */
    public long getId() {
	return getLong(PARAM_CONFIG_ID, 0L);
    }
    
    public boolean isProduction() {
	return getBoolean(PARAM_IS_PRODUCTION, false);
    }
   
    /**
     * An empty default makes ConfigLoader.isVersionValid reject the config, so a valid config must
     * set this key.
     */
    public String getSdkCompat() {
	return getString(PARAM_SDK_COMPAT, "");
    }
    
    public String getConntestUrl() {
	return getString(PARAM_CONNTEST_URL, DEFAULT_CONNTEST_URL);
    }

    /**
     * Defaults to 5 when the config does not set it.
     */
    public int getBatteryLevelThreshold() {
	return getInt(PARAM_BATTERY_LEVEL_THRESHOLD, DEFAULT_BATTERY_LEVEL_THRESHOLD);
    }
	
    public String getLz01() {
	return getString(PARAM_LZ_01, "");
    }
	
    public String getFbkQosUrl() {
	return getString(PARAM_FBK_QOS_URL, "");
    }
	
    public String getFbkAppUrl() {
	return getString(PARAM_FBK_APP_URL, "");
    }
	
    public String getLzDebug() {
	return getString(PARAM_LZ_DEBUG, "");
    }
	
    /**
     * Hour counts are returned exactly as configured, with no unit conversion.
     */
    public long getWifiIntervalHours() {
	return getLong(PARAM_WIFI_INTERVAL_HOURS, DEFAULT_WIFI_INTERVAL_HOURS);
    }
	
    public long getMobileIntervalHours() {
	return getLong(PARAM_MOBILE_INTERVAL_HOURS, DEFAULT_MOBILE_INTERVAL_HOURS);
    }
	
    public long getStoreIntervalHours() {
	return getLong(PARAM_STORE_INTERVAL_HOURS, DEFAULT_STORE_INTERVAL_HOURS);
    }
	
    public String getCfgUrl() {
	return getString(PARAM_CFG_URL, "");
    }
	
    public String getFmtUrl() {
	return getString(PARAM_FMT_URL, "");
    }
	
    public String getSpeedtestLocationCfg() {
	return getString(PARAM_LOCATION_CFG, "");
    }
	
    public boolean isLocationsPersistent() {
	return getBoolean(PARAM_LOCATIONS_PERSISTENT, true);
    }

    /**
     * Location defaults: 300 entries, 1600 min accuracy, 40000 duration, 10.0 distance, 300000
     * short distance and accuracy 2.
     */
    public int getLocationsMax() {
	return getInt(PARAM_LOCATIONS_MAX, 300);
    }

    public boolean isWifiScan() {
	return getBoolean(PARAM_LOCATIONS_WIFISCAN, true);
    }

    public int getCritAccMin() {
	return getInt(PARAM_CRIT_ACC_MIN, 1600);
    }

    public long getCritDur() {
	return getLong(PARAM_CRIT_DUR, 40000L);
    }

    public double getCritDist() {
	return getDouble(PARAM_CRIT_DIST, 10.0);
    }

    public long getCritDistShort() {
	return getLong(PARAM_CRIT_DIST_SHORT, 300000L);
    }

    public int getCritAcc() {
	return getInt(PARAM_CRIT_ACC, 2);
    }

    public boolean isCritForce() {
	return getBoolean(PARAM_CRIT_FORCE, false);
    }
	
    public String getFbkSpeedOthersUrl() {
	return getString(PARAM_FBK_SPEEDOTHERS_URL, "");
    } 
    
    public String getStoreServiceUrl() {
	return getString(PARAM_STORE_SERVICE_URL, DEFAULT_STORE_SERVICE_URL);
    }
    
    public String getFeedbackServiceUrl() {
	return getString(PARAM_FEEDBACK_SERVICE_URL, DEFAULT_FEEDBACK_SERVICE_URL);
    }
	
    /**
     * Every reset flag defaults to true, so a config has to set a key to false to turn that reset
     * off.
     */
    public boolean isResetAppTraces() {
	return getBoolean(PARAM_RESET_APPTRACES, true);
    }
	
    public boolean isResetVoiceData() {
	return getBoolean(PARAM_RESET_VOICEDATA, true);
    }
	
    public boolean isResetQosTrace() {
	return getBoolean(PARAM_RESET_QOSTRACE, true);
    }
	
    public boolean isResetConnectionSetup() {
	return getBoolean(PARAM_RESET_CONNECTIONSETUP, true);
    }
	
    public boolean isResetSpeedTestHistory() {
	return getBoolean(PARAM_RESET_SPEEDTESTHISTORY, true);
    }
	
    public boolean isResetScheduledTasks() {
	return getBoolean(PARAM_RESET_SCHEDULEDTASKS, true);
    }
	
    public boolean isResetFacetime() {
	return getBoolean(PARAM_RESET_FACETIME, true);
    } 
	
    public boolean isResetBattery() {
	return getBoolean(PARAM_RESET_BATTERY, true);
    }
	
    public boolean isResetRattrace() {
	return getBoolean(PARAM_RESET_RATTRACE, true);
    }
	
    public boolean isResetServiceStateTrace() {
	return getBoolean(PARAM_RESET_SERVICESTATETRACE, true);
    }
	
    public boolean isResetSignalStrength() {
	return getBoolean(PARAM_RESET_SIGNALSTRENGTH, true);
    }
    
    public BaseTestConfig getSpeedTestConfig() {
	return speedTestConfig;
    }
    
    /**
     * Defaults to the shared empty array when the key is absent.
     */
    public String[] getWifiSsidFilter() {
	return getStringArray(PARAM_WIFI_SSID_FILTER, DEFAULT_SSID_FILTER);
    }
    
    public String getWifiSsidMask() {
	return getString(PARAM_WIFI_SSID_MASK, "");
    } 
    
    /**
     * Joins the three parallel arrays into {key, value, type} triples by index. With keys {a, b},
     * values {1, 2} and types {INT, STRING}, the result is [[a, 1, INT], [b, 2, STRING]].
     */
    public List<String[]> getResetPrefs() {
	final String[] keyNames = getStringArray(PARAM_RESET_PREF_KEYS, EMPTY_PREF_KEYS);
	final String[] values = getStringArray(PARAM_RESET_PREF_VALUES, EMPTY_PREF_VALUES);
	final String[] valueTypes = getStringArray(PARAM_RESET_PREF_VALUETYPES, EMPTY_PREF_VALUETYPES);
	
	final List<String[]> result = new ArrayList<>();
		
	// If any array is empty or the lengths differ (for example 2, 2 and 1), the result is an empty
	// list, never a partial one.
	if (keyNames.length > 0 && values.length > 0 && valueTypes.length > 0 && keyNames.length == values.length && keyNames.length == valueTypes.length) {  
	    for (int k = 0; k < keyNames.length; k++) {
		final String[] entry = new String[] {keyNames[k], values[k], valueTypes[k]};
		result.add(entry);
	    }
	}
		
	return result;
    }
    
    /**
     * The default is the static procFlag as it is at call time, so changing procFlag changes the
     * result for configs that do not set the key.
     */
    public boolean isProcFlag() {
	return getBoolean(PARAM_PROC_FLAG, procFlag);
    }  
    
    public boolean isWifiCap() {
	return getBoolean(PARAM_WIFI_CAP, false);
    }
    
    public boolean isDebugTrace() {
	return getBoolean(PARAM_DEBUG_TRACE, false);
    }
    
    /**
     * Returns the shared static value, not a config parameter, so every instance gives the same
     * result.
     */
    public int getRetryLimit() {
	return retryLimit;
    }
}
